package app.channel;

/**
 * STAND-IN for the drawing state of the RDP core (caches, surfaces) that non-script decoding
 * works on; not built, as updates go to the browser as scripts.
 */
public final class DomainSet {
}
