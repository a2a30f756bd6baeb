import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 Bediener: bedient das laufende Programm wie ein Benutzer. Ein Swing-Timer
 sieht alle 10 ms nach den Fenstern: er merkt sich jede Meldung, beantwortet
 INP-Dialoge (oder bricht sie ab), waehlt im Oeffnen-Dialog eine Datei (oder
 bricht ab) und drueckt im RMAusgabe-Fenster eine Taste, sobald der
 Interpreter auf eine wartet.
*/
class Bediener {
	final List<String> meldungen = new ArrayList<>();
	final List<String> zaehlerBeiTaste = new ArrayList<>(); // Befehlszaehler bei jedem Tastendruck
	static final String ABBRECHEN = "<Abbrechen>"; // als Eingabe: INP-Dialog abbrechen
	final Deque<String> eingaben = new ArrayDeque<>();
	final Deque<Character> tasten = new ArrayDeque<>();
	String datei;      // Auswahl im Oeffnen-Dialog, null ==> Abbrechen
	RMAusgabe fenster; // bleibt nach dem Lauf lesbar
	private Thread programm;
	private String letzterZaehler;

	/** startet RegmaschHAWxp.main und bedient es, bis main zurueckkehrt */
	void starte(String... argv) {
		// taste() reads this thread's state and stack, so it must be the thread that runs main.
		programm = Thread.currentThread();
		// A Swing Timer fires on the event thread, so schaue() keeps running while main blocks
		// this thread.
		Timer timer = new Timer(10, e -> schaue());
		timer.start();
		try {
			RegmaschHAWxp.main(argv);
		} finally {
			// The timer is stopped even if main throws, so no later test gets answered by this
			// one.
			timer.stop();
		}
	}

	JLabel label(String anfang) {
		return finde(fenster, JLabel.class, l -> l.getText().trim().startsWith(anfang));
	}

	private void schaue() {
		for (Window w : Window.getWindows()) {
			if (w instanceof RMAusgabe && w.isShowing()) {
				fenster = (RMAusgabe) w;
				taste();
			} else if (w instanceof JDialog && w.isShowing()) {
				dialog((JDialog) w);
			}
		}
	}

	// eine Taste nur, wenn der Interpreter in halt() wartet und seit der letzten
	// Taste einen Schritt weiter ist; sonst ginge sie verloren
	private void taste() {
		synchronized (fenster) {
			String zaehler = label("Befehlszähler").getText();
			boolean wartet = programm.getState() == Thread.State.WAITING
				&& Arrays.stream(programm.getStackTrace()).anyMatch(f -> f.getMethodName().equals("halt"));
			// Without the counter check, a second key could arrive while the same step is still
			// waiting and be lost.
			if (tasten.isEmpty() || !wartet || zaehler.equals(letzterZaehler))
				return;
			letzterZaehler = zaehler;
			zaehlerBeiTaste.add(zaehler);
			char c = tasten.poll();
			fenster.dispatchEvent(new KeyEvent(fenster, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
				KeyEvent.getExtendedKeyCodeForChar(c), c));
		}
	}

	private void dialog(JDialog d) {
		// The file chooser is answered first and returns, so it is never also read as a message.
		JFileChooser wahl = finde(d, JFileChooser.class, x -> true);
		if (wahl != null) {
			if (datei == null) {
				wahl.cancelSelection();
			} else {
				wahl.setSelectedFile(new File(datei));
				wahl.approveSelection();
			}
			return;
		}
		JOptionPane pane = finde(d, JOptionPane.class, x -> true);
		if (pane == null)
			return;
		// Every message is recorded, including inputs that are then cancelled or rejected.
		meldungen.add(String.valueOf(pane.getMessage()));
		// The cancel entry is taken only by an input dialog; a plain message leaves the queue as
		// it is.
		if (pane.getWantsInput() && ABBRECHEN.equals(eingaben.peek())) {
			eingaben.poll();
			pane.setValue(JOptionPane.CANCEL_OPTION); // wie die Taste Abbrechen
			return;
		}
		if (pane.getWantsInput())
			finde(pane, JTextField.class, x -> true).setText(eingaben.poll());
		// This is the first button found in depth-first order.
		finde(pane, JButton.class, x -> true).doClick();
	}

	/**
	 * Depth-first search that returns the first match, or null when nothing matches.
	 */
	private static <T extends Component> T finde(Container c, Class<T> typ, Predicate<T> passt) {
		for (Component k : c.getComponents()) {
			if (typ.isInstance(k) && passt.test(typ.cast(k)))
				return typ.cast(k);
			if (k instanceof Container) {
				T t = finde((Container) k, typ, passt);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
