package app.io;

/**
 * The receiving half of a channel.Channel.
 */
public interface ChartSaver {
}
