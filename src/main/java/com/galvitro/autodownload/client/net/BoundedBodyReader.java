/*
 * Reads an input stream fully into a byte array, with both a byte cap and a time limit. One shared
 * daemon scheduler thread runs a deadline task for each call. That task sets a flag and closes the
 * stream, so a blocked read returns or throws. The reader then reports the timeout message
 * instead. The deadline is cancelled in finally, so a read that finishes in time leaves no close
 * pending.
 */
package com.galvitro.autodownload.client.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class BoundedBodyReader {
	private static final ScheduledExecutorService DEADLINE_EXECUTOR = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "AutoDownloader-HTTP-Deadline");
		thread.setDaemon(true);
		return thread;
	});

	private BoundedBodyReader() {
	}

	public static byte[] read(InputStream input, long maxBytes, Duration maxDuration, String tooLargeMessage, String timeoutMessage) throws IOException {
		AtomicBoolean expired = new AtomicBoolean();
		// Closing the stream on deadline unblocks a pending read
		ScheduledFuture<?> deadline = DEADLINE_EXECUTOR.schedule(() -> {
			expired.set(true);
			try {
				input.close();
			} catch (IOException ignored) {
			}
		}, maxDuration.toMillis(), TimeUnit.MILLISECONDS);

		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			long size = 0L;
			int read;
			while ((read = input.read(buffer)) != -1) {
				size += read;
				// The size check runs before the chunk is written, so the result never holds more
				// than maxBytes. For example, maxBytes 10000 with two full 8192-byte reads fails
				// on the second (16384 > 10000).
				if (size > maxBytes) {
					throw new IOException(tooLargeMessage);
				}
				output.write(buffer, 0, read);
			}
			// A closed stream may end with -1 instead of throwing, so the flag is checked after a
			// normal end too.
			if (expired.get()) {
				throw new IOException(timeoutMessage);
			}
			return output.toByteArray();
		} catch (IOException exception) {
			if (expired.get()) {
				throw new IOException(timeoutMessage, exception);
			}
			throw exception;
		} finally {
			deadline.cancel(false);
		}
	}
}
