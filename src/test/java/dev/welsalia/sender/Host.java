package dev.welsalia.sender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dev.welsalia.console.Console;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The host's part in tests: a console on this machine and a clock that lets the app's threads run. */
final class Host {
  final List<String> events = new CopyOnWriteArrayList<>();
  final Console console;

  Host(long tokenLifetime) throws Exception {
    console = new Console(events::add, tokenLifetime);
    console.start("127.0.0.1", 0);
  }

  /** Runs the main looper until the condition holds, failing after ten seconds. */
  static void await(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(10);
      } catch (InterruptedException error) {
        throw new AssertionError(error);
      }
    }
  }

  long count(String prefix) {
    return events.stream().filter(event -> event.startsWith(prefix)).count();
  }
}
