package core;

/** The plain type that util.IdentityUtil hands back unchanged. */
public class Reference {
}
