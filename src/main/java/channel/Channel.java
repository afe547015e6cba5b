package channel;

import app.io.ChartSaver;

/**
 * Combines {@link ChartSaver} with {@link CloseHandlerRegistry}.
 */
public interface Channel extends ChartSaver, CloseHandlerRegistry {
}
