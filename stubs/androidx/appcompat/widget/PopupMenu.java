/* Stand-in for androidx.appcompat's PopupMenu: hands each call on to the framework PopupMenu. */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final android.widget.PopupMenu popup;

    public PopupMenu(Context context, View anchor) {
        popup = new android.widget.PopupMenu(context, anchor);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        popup.setOnMenuItemClickListener(listener::onMenuItemClick);
    }

    public MenuInflater getMenuInflater() {
        return popup.getMenuInflater();
    }

    public Menu getMenu() {
        return popup.getMenu();
    }

    public void show() {
        popup.show();
    }
}
