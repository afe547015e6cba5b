// Stand-in for Play services' Logger: a log tag and the names put in front of each message.
package tags;

/**
 * Offers no log methods, unlike Logger.
 */
public final class ComponentTag {
    private final String tag;
    private final String prefix;

    public ComponentTag(String tag, String... names) {
        this.tag = tag;
        this.prefix = names.length == 0 ? "" : "[" + String.join(", ", names) + "] ";
    }
}
