/*
 * Runs the register-machine program end to end through a Bediener. Each test queues keys and
 * dialog inputs, starts main on the test thread, and then compares the recorded messages, the
 * program counters seen at each key press and the labels of the output window. The helper lauf
 * writes the source text to a newly numbered file in the temp folder. After each test no window
 * may still be displayable. The timeout runs each test in a separate thread, so a run that blocks
 * inside main still ends after 30 seconds.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 Startet RegmaschHAWxp.main wie ein Benutzer, auf einem echten Display;
 der Bediener beantwortet die Dialoge und drueckt die Tasten.
*/
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RegmaschHAWxpTest {

	static final String FAKULTAET = "beispiele/fakultaet.asm";
	static final String FRAGE = "Neuer Inhalt von Speicherzelle 1: ";
	static final String KEINE = ".. keine Programmausfuehrung wegen Fehler ....";

	@TempDir
	Path ordner;
	/**
	 * Numbers the files written by lauf: p0.asm, p1.asm and so on, so runs within one test never
	 * overwrite each other.
	 */
	int nr = 0;

	// nach jedem Lauf ist kein Fenster mehr offen, sonst endet der Prozess nicht
	@AfterEach
	void allesGeschlossen() {
		// Disposed windows can still be listed by getWindows but are no longer displayable, so
		// this checks only the windows still open.
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isDisplayable));
	}

	private Bediener lauf(String programm) throws IOException {
		Path datei = Files.writeString(ordner.resolve("p" + (nr++) + ".asm"), programm);
		Bediener b = new Bediener();
		// A single 'g' lets the program run to its end once the interpreter first waits for a key.
		b.tasten.add('g');
		b.starte(datei.toString());
		return b;
	}

	// Programm aus der Kommandozeile, INP mit falscher Eingabe und Abbrechen, OUT, HLT
	@Test
	void fakultaetAusDerKommandozeile() {
		Bediener b = new Bediener();
		b.tasten.add('g');
		// These are consumed in order: "x" is rejected and the question comes again, the cancel
		// entry closes the next dialog, which is asked once more, and "5" gives 5! = 120.
		b.eingaben.addAll(List.of("x", Bediener.ABBRECHEN, "5"));
		b.starte(FAKULTAET);
		assertEquals(List.of(FRAGE, "keine ganze Zahl: x", FRAGE, FRAGE, "Ergebnis: 120 - Ende des Programms"),
			b.meldungen);
		assertEquals("Ausgabe: 120", b.label("Ausgabe").getText().trim());
	}

	// Auswahl im Oeffnen-Dialog, .asm wird angehaengt; Abbrechen fuehrt nichts aus
	@Test
	void programmImOeffnenDialogWaehlen() {
		Bediener b = new Bediener();
		b.datei = new File("beispiele/fakultaet").getAbsolutePath();
		b.tasten.add('g');
		b.eingaben.add("5");
		b.starte();
		assertEquals(List.of(FRAGE, "Ergebnis: 120 - Ende des Programms"), b.meldungen);

		Bediener abbruch = new Bediener();
		// datei stays null, so the chooser is cancelled, no message appears and no output window
		// is ever seen.
		abbruch.starte();
		assertEquals(List.of(), abbruch.meldungen);
		assertNull(abbruch.fenster);
	}

	// jeder Fehler eine Meldung, dann keine Ausfuehrung; eine Warnung haelt nicht auf
	@Test
	void fehlerhaftesProgrammWirdAbgelehnt() throws IOException {
		// The first line is valid, and each of the next five holds a different error.
		Bediener b = lauf("1 LDK 5\nfalsch\n2\n3 XYZ 1\n4 LDA\n5 LDA zwei\n");
		assertEquals(List.of(
			"Fehler (Zeile 2): Syntaxfehler in `falsch'",
			"Fehler (Zeile 3): kein Befehl in `2'",
			"Fehler (Zeile 4): ungueltiger Befehl `XYZ'",
			"Fehler (Zeile 5): keine Adresse/Konstante in `4 LDA'",
			"Fehler (Zeile 6): keine ganzzahlige Adresse/Konstante `zwei'",
			KEINE), b.meldungen);
		assertNull(b.fenster);

		// One hundred copies of a valid line are refused for the line limit, before any execution.
		b = lauf("1 LDK 1\n".repeat(100));
		assertEquals(List.of("Zu viele Programmzeilen (max: 100 erlaubt)\n", KEINE), b.meldungen);

		// This file is never written, so opening it fails; only the start of the first message is
		// compared.
		String fehlt = ordner.resolve("fehlt.asm").toString();
		b = new Bediener();
		b.starte(fehlt);
		assertTrue(b.meldungen.get(0).startsWith("Kann Datei `" + fehlt + "' nicht oeffnen"));
		assertEquals(KEINE, b.meldungen.get(1));

		b = lauf("; nur Kommentar\n\n1 LDK 7 Kommentar\n2 OUT 0\n3 HLT 0\n");
		assertEquals(List.of("Warnung (Zeile 3): Kommentar muss mit ; starten",
			"Ergebnis: 7 - Ende des Programms"), b.meldungen);
	}

	// jede andere Taste genau ein Schritt, 'g' bis zum Ende
	@Test
	void einzelschritteUndWeiterBisEnde() {
		Bediener b = new Bediener();
		// A key is pressed only after the counter changes, so the five keys give counters 01 to
		// 05; input 2 gives 2! = 2.
		b.tasten.addAll(List.of(' ', 'n', ' ', ' ', 'g'));
		b.eingaben.add("2");
		b.starte(FAKULTAET);
		assertEquals(List.of(1, 2, 3, 4, 5).stream().map(i -> String.format("Befehlszähler:   %02d", i)).toList(),
			b.zaehlerBeiTaste);
		assertEquals(List.of(FRAGE, "Ergebnis: 2 - Ende des Programms"), b.meldungen);
		assertEquals(Color.ORANGE, b.label("15 HLT").getBackground());
		// Zelle 1 ist auf 0 heruntergezaehlt: nicht mehr hervorgehoben, Zelle 2 schon
		assertNotEquals(Color.RED, b.label("Datenspeicher 01").getForeground());
		assertEquals(Color.RED, b.label("Datenspeicher 02").getForeground());
	}

	// bedingte Spruenge bei Akku < 0, = 0, > 0; Arithmetik; OUT 0 / OUT n; DIV durch 0
	@Test
	void befehlssatz() throws IOException {
		String[] spruenge = {"JEZ", "JNE", "JLZ", "JLE", "JGZ", "JGE"};
		// Digits are for cells 3 to 8 in the order of spruenge; with Akku -1, JNE, JLZ and JLE
		// jump, giving 011100.
		Map<Integer, String> gesprungen = Map.of(-1, "011100", 0, "100101", 1, "010011");
		for (int x : List.of(-1, 0, 1)) {
			// Zelle j+3 := 1, wenn spruenge[j] springt
			StringBuilder p = new StringBuilder("1 LDK " + x + "\n2 STA 1\n");
			int z = 3;
			// Each jump gets five instructions from z. For j = 0, z = 3: 3 LDA 1, 4 JEZ 6, 5 JMP
			// 8, 6 LDK 1, 7 STA 3; JMP skips the store when no jump happens.
			for (int j = 0; j < spruenge.length; j++, z += 5) {
				p.append(String.format("%d LDA 1\n%d %s %d\n%d JMP %d\n%d LDK 1\n%d STA %d\n",
					z, z + 1, spruenge[j], z + 3, z + 2, z + 5, z + 3, z + 4, j + 3));
			}
			// After six blocks z is 33, so 33 LDK 9, 34 OUT 0, 35 HLT 0 end every run with result
			// 9.
			p.append(String.format("%d LDK 9\n%d OUT 0\n%d HLT 0\n", z, z + 1, z + 2));
			Bediener b = lauf(p.toString());
			String zellen = "";
			for (int i = 3; i <= 8; i++) {
				zellen += b.label(String.format("Datenspeicher %02d", i)).getText().endsWith(" 1") ? "1" : "0";
			}
			assertEquals(gesprungen.get(x), zellen, "Akku " + x);
			assertEquals(List.of("Ergebnis: 9 - Ende des Programms"), b.meldungen);
		}

		// (5 + 3) * 3 - 5 = 19; 19 / 3 = 6 in Zelle 4; OUT 4 bei Akku 2
		Bediener b = lauf("1 LDK 5\n2 STA 1\n3 LDK 3\n4 STA 2\n5 LDA 1\n6 ADD 2\n7 MUL 2\n8 SUB 1\n"
			+ "9 DIV 2\n10 STA 4\n11 LDK 2\n12 OUT 4\n13 HLT 0\n");
		assertEquals(List.of("Ergebnis: 6 - Ende des Programms"), b.meldungen);

		// Cell 3 is never written, and the expected abort shows it reads 0; no result message
		// follows.
		b = lauf("1 LDK 5\n2 DIV 3\n3 OUT 0\n4 HLT 0\n");
		assertEquals(List.of("Schwerer Fehler: Versuchte Division durch 0 ==> Abbruch!"), b.meldungen);
	}
}
