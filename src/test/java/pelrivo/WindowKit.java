package pelrivo;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Shared steps of the window tests: the event thread, polling, free ports and finding widgets. */
public final class WindowKit {

	private WindowKit() {}

	/** Runs on the event thread and waits. */
	public static void edt(Runnable run) throws Exception {
		// Must not be called on the event thread, where invokeAndWait throws.
		SwingUtilities.invokeAndWait(run);
	}

	/** Computes on the event thread and waits for the result. */
	public static <T> T edt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			// Caught inside and rethrown below, so the caller gets the call's own exception rather
			// than invokeAndWait's InvocationTargetException.
			try { result.set(call.call()); } catch (Exception e) { error.set(e); }
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}

	/** Polls (on the event thread, after the queued work) until the condition holds, for up to 20 s. */
	public static void poll(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The condition is evaluated on the event thread, so it sees Swing state after all events
		// queued before it.
		while (!edt(() -> condition.getAsBoolean())) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
			Thread.sleep(50);
		}
	}

	public static int freePort() throws Exception {
		// Port 0 picks a free port. The socket is closed on return so the caller can bind it.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** The first component of the type under root (depth first) that matches. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		for (Component c : root.getComponents()) {
			// A component is tested before its children. A container of the type that does not
			// match is still searched.
			if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T t = find((Container)c, type, match);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The menu item with the text anywhere in the menu bar. */
	public static JMenuItem item(JMenuBar bar, String text) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem item = item(bar.getMenu(i), text);
			if (item != null) return item;
		}
		return null;
	}

	private static JMenuItem item(JMenu menu, String text) {
		// A menu can itself be the match.
		if (text.equals(menu.getText())) return menu;
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			// The result of the submenu search replaces the item, so a deeper match is returned
			// and a miss falls through as null.
			if (item instanceof JMenu) item = item((JMenu)item, text);
			if (item != null && text.equals(item.getText())) return item;
		}
		return null;
	}
}
