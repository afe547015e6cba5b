package channel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Buffer overflow strategies that specify what is happening when data is sent to the channel using [Channel.send]
 * or [SendChannel.trySend] methods when the channel [buffer][Channel.BUFFERED] overflows.
 */
public enum BufferOverflow {
	/**
	 * Suspend on buffer overflow.
	 */
	SUSPEND,
	/**
	 * Drop the oldest value in the buffer on overflow, add the new value to the buffer, do not suspend.
	 */
	DROP_OLDEST,
	/**
	 * Drop the latest value that is being added to the buffer right now on buffer overflow
	 * (so that buffer contents stay the same), do not suspend.
	 */
	DROP_LATEST;
	/**
	 * A read-only Kotlin entries list built from values(), so it follows declaration order:
	 * SUSPEND, DROP_OLDEST, DROP_LATEST.
	 */
	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
