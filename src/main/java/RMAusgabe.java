/*
 * Shows a register machine's state in one window: program title, instruction counter, instruction
 * register, program listing, accumulator and data cells, all read from the shared rm object. The
 * constructor builds every pane from rm's arrays, so the program must be loaded before it runs.
 * Each updateAusgabe call refreshes the labels and highlights the current instruction and non-zero
 * cells. Unless runMode is set, it then blocks the calling thread in halt() on this frame's
 * monitor. The key listener Horch releases it via weiter(); the 'g' key also switches to runMode
 * so that later steps run without pausing.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
    RMAusgabe: Klasse zur graphischen Darstellung der Komponenten der Registermaschine
 */
public class RMAusgabe extends JFrame {
	
	// Fontgroessen als Anteil des default-Fontwertes
	 final float largeFontSize = 1.5f  ;
	 /**
	  * These multipliers apply to fontSize, which is already DPI-scaled: a 12pt default at 144 dpi
	  * gives fontSize 18, so large 27, regular 23.4 and small 19.8.
	  */
	 final float regularFontSize = 1.3f;
	 final float smallFontSize = 1.1f ;
	
	private RegmaschHAWxp rm;

	private JPanel hauptpane = new JPanel();
	private JPanel steuerwerkPane = new JPanel();
	private JPanel rechenwerkPane = new JPanel();

	private JLabel titelLabel ;
	private JLabel befZaehlerLabel = new JLabel();
	private JLabel befRegLabel = new JLabel();
	
	private JScrollPane befScrollPane;
	private JPanel befPane = new JPanel();
	/**
	 * Sized prog_groesse+1 and filled from 1, so index i is instruction address i; slot 0 stays
	 * null.
	 */
	private JLabel[] befehlsLabel;
	
	private JLabel akkuLabel = new JLabel();
	private JLabel dummyLabel = new JLabel();

	private JPanel datenPane = new JPanel();
	/**
	 * Filled from index 1 to MAX_DATENADR, matching data addresses; slot 0 stays null.
	 */
	private JLabel[] datenSpeicherLabel;

	private float scalingFactor;
	private Font regularfont;
	private float fontSize;

	/**
	 * Once set by the 'g' key it is never reset, so every later updateAusgabe skips halt().
	 */
	public boolean runMode = false;

	/**
	   Konstruktor: baut die graphische Komponenten der Registermaschine auf
	*/
	public RMAusgabe(RegmaschHAWxp rm, String dateipfad) {
		super(rm.titel);
		this.rm = rm;

		// Effektive Fontgroesse bestimmen 

		// Aktuelle Bildschirmaufloesung (dpi) ermitteln und 
		// Skalierungsfaktor (DPI Spreizung) berechnen
		double screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		// 96 dpi is treated as scale 1.0, so a 120 dpi screen gives 1.25.
		scalingFactor = (float) (screenRes / 96.0);

		// Text auf Titellabel setzen; das Label liefert auch den Default-Font
	    titelLabel = new JLabel(); 
		titelLabel.setText("Registermaschinenprogramm: " + getChild(dateipfad));
		titelLabel.setOpaque(true);
		
		// default-Fontgroesse bestimmen
		regularfont = titelLabel.getFont();
		fontSize = regularfont.getSize() * scalingFactor;
		// default-Dialogfont entsprechend skalieren
		regularfont = regularfont.deriveFont(fontSize*smallFontSize);
		// These are global UIManager entries, so every JOptionPane shown afterwards in the process
		// uses the scaled font.
		UIManager.put("OptionPane.messageFont", regularfont);
		UIManager.put("OptionPane.buttonFont", regularfont);
		UIManager.put("OptionPane.font", regularfont);

		// Titellabel skalieren und einbinden
		titelLabel.setFont(regularfont.deriveFont(fontSize*largeFontSize));

		JPanel titelPane = new JPanel();
		titelPane.setLayout( new FlowLayout( FlowLayout.CENTER ));		
		titelPane.add(titelLabel);

		// Hilfeleiste aufbauen
		JLabel hilfeLabel = new 
		JLabel("Weiter bis Ende: Taste 'g' - Einzelschritt: beliebige andere Taste");
		hilfeLabel.setOpaque(true);
		hilfeLabel.setBackground(Color.CYAN);
		hilfeLabel.setFont(regularfont.deriveFont(fontSize*smallFontSize));
		
		setContentPane(hauptpane);

		// Hauptpanel gestalten und aufbauen
		hauptpane.setBorder(new EmptyBorder(5, 5, 5, 5));
        hauptpane.setLayout(new BorderLayout(10, 10));
 		
		// Steuerwerk- und Rechenwerkpanes bauen
		initSteuerwerkPane();
		initRechenwerkPane();

		hauptpane.add(titelPane, BorderLayout.NORTH);
		hauptpane.add(steuerwerkPane, BorderLayout.WEST);
		hauptpane.add(rechenwerkPane, BorderLayout.EAST);
		hauptpane.add(hilfeLabel, BorderLayout.SOUTH); 

		hauptpane.setBackground(Color.LIGHT_GRAY);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocation(200,100);
		// Keys reach Horch only while this frame has focus.
		addKeyListener(new Horch());
		pack();
		setVisible(true);

	}


	/**
	   findet das Kind (den String hinter dem letzten Trenner)
	   @param pathname Pfadname des Kindes
	 */
	private String getChild(String pathname)
    {
        // The backslash is tried first, and '/' only if no backslash occurs: "C:\p\a.asm" gives
        // "a.asm", "d/s/b.asm" gives "b.asm", "x.asm" is returned whole, and "a\b/c" gives "b/c".
        char separator ='\\';
		String result = null;
		
		// ganzer Pfadname, falls weder \\ noch / als Separator vorkommt
		if (pathname.indexOf(separator) <0) {
			// Pruefe, ob "/" vorhanden
			separator = '/';
			if (pathname.indexOf(separator) <0) {
				result = pathname;
			}
		}
		if (result == null)
			result = pathname.substring(pathname.lastIndexOf(separator) + 1);
			
		return result;
    }


	/**
	   Steuerwerkpane aufbauen
	 */
    private void initSteuerwerkPane() {
		steuerwerkPane.setLayout(new BoxLayout(steuerwerkPane, BoxLayout.Y_AXIS));
		steuerwerkPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel zaehlerPane = new JPanel();
		zaehlerPane.setLayout(new BoxLayout(zaehlerPane, BoxLayout.Y_AXIS));
		zaehlerPane.setBorder(new LineBorder(Color.black));
		zaehlerPane.setOpaque(true);
		zaehlerPane.setBackground(Color.ORANGE);
		befZaehlerLabel.setFont(regularfont.deriveFont(fontSize*largeFontSize));
		befZaehlerLabel.setBorder(new EmptyBorder(3, 3, 3, 3));
		zaehlerPane.add(befZaehlerLabel);
		
		// Sets the starting text; %02d renders 0 as "00".
		showBefehlszaehler(0);

		befRegLabel.setFont(regularfont.deriveFont(fontSize*largeFontSize));
		befRegLabel.setBorder(new EmptyBorder(3, 3, 3, 3));
		zaehlerPane.add(befRegLabel);
		
		// The blank string gives the label an initial width before the first real instruction is
		// shown.
		showBefehlsregister("         ");

		steuerwerkPane.add(zaehlerPane);

		befPane.setLayout(new BoxLayout(befPane, BoxLayout.Y_AXIS));
		befPane.setBorder(new EmptyBorder(10, 10, 10, 10));

		befehlsLabel = new JLabel[rm.prog_groesse + 1];

		for (int i = 1; i <= rm.prog_groesse; i++) {
			befehlsLabel[i] = new JLabel(getKomplettBefehlString(i));
			befehlsLabel[i].setOpaque(true);
			befehlsLabel[i].setBorder(new EmptyBorder(3, 3, 3, 3));
			befehlsLabel[i].setFont(regularfont.deriveFont(fontSize*regularFontSize));

			befPane.add(befehlsLabel[i]);
		}
 
		JScrollPane befehleScrollPane = new JScrollPane(befPane,
									JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
									JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		befehleScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		steuerwerkPane.add(befehleScrollPane);
		

	}

	private void showBefehlszaehler(int wert) {
		befZaehlerLabel.setText(String.format("%s:   %02d", "Befehlszähler", wert));
	}

	private void showBefehlsregister(String command) {
		befRegLabel.setText(String.format("%s: %s", "Befehlsregister", command));
	}	    

	private String getKomplettBefehlString(int befAdresse) {
		return String.format("%02d %s", befAdresse, getBefehlString(befAdresse));
	}
	private String getBefehlString(int befAdresse) {
		// The opcode indexes the befehle name table, so it must be a valid index; opcode 2 with
		// address 5 gives "LDK  5", and at address 3 the full listing line becomes "03 LDK  5".
		return String.format("%2s %2d", rm.befehle[rm.operation[befAdresse]], rm.adresse[befAdresse]);
	}

	/**
	   erzeugt den Rechenwerkteil
	 */
	private void initRechenwerkPane() {
		rechenwerkPane.setLayout(new BoxLayout(rechenwerkPane, BoxLayout.Y_AXIS));
		rechenwerkPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel akkuPane = new JPanel();
		akkuPane.setLayout(new BoxLayout(akkuPane, BoxLayout.Y_AXIS));
		akkuPane.setBorder(new LineBorder(Color.black));
		akkuPane.setOpaque(true);
		akkuPane.setBackground(Color.GREEN);
		akkuLabel.setFont(regularfont.deriveFont(fontSize*largeFontSize));
		akkuLabel.setBorder(new EmptyBorder(3, 3, 3, 3));
		showAkku(0);
		akkuPane.add(akkuLabel);
		// ... ein wenig Luft fuer Wachstum lassen !
		dummyLabel.setFont(regularfont.deriveFont(fontSize*largeFontSize));
		// The two-space label adds an empty row so the accumulator box leaves room for wider
		// values.
		dummyLabel.setText("  ");
		akkuPane.add(dummyLabel);

		rechenwerkPane.add(akkuPane);

		datenPane.setLayout(new BoxLayout(datenPane, BoxLayout.Y_AXIS));
		datenPane.setBorder(new EmptyBorder(3, 3, 3, 3));
		datenSpeicherLabel = new JLabel[rm.MAX_DATENADR+1];

		for (int i = 1; i <= rm.MAX_DATENADR; i++) {
			datenSpeicherLabel[i] = new JLabel(getDatenspeicherString(i));
			datenSpeicherLabel[i].setBorder(new EmptyBorder(3, 3, 3, 3));
			datenSpeicherLabel[i].setFont(regularfont.deriveFont(fontSize*regularFontSize));
			datenPane.add(datenSpeicherLabel[i]);
		}		
		rechenwerkPane.add(datenPane);
    }

	private void showAkku(int wert) {
		akkuLabel.setText(String.format("%s %2d ", "Akkumulator:", wert));
   }

	
	private String getDatenspeicherString(int datenAdresse) {
		// Data address 4 holding 7 gives "Datenspeicher 04:   7".
		return String.format("%s %02d:  %2d", "Datenspeicher", 
							 datenAdresse, rm.daten_speicher[datenAdresse]);
	}
	/**
	 * Hides the window before releasing its resources; the frame must not be used afterwards.
	 */
	public void ende() {
		setVisible(false);
		dispose();
	}
	
	/**
	 * Aktualisiere Ausgabe: Zaehlerstaende, Akku und Datenspeicher
	 */
	public void updateAusgabe() {
		// The counter is read before execution, so the listing shows the instruction about to run
		// next.
		showBefehlszaehler (rm.befehls_zaehler);
		showBefehlsregister(getBefehlString(rm.befehls_zaehler));

		for (int i = 1; i <= rm.prog_groesse; i++){
			// Only the current instruction is opaque; the others turn non-opaque, so their
			// background is no longer painted.
			if (i == rm.befehls_zaehler) {
				befehlsLabel[i].setOpaque(true);
				befehlsLabel[i].setBackground(Color.ORANGE);
			} else {
				befehlsLabel[i].setBackground(Color.WHITE);
				befehlsLabel[i].setOpaque(false);
			}
		}

		showAkku(rm.akku);

		for (int i = 1; i <= rm.MAX_DATENADR; i++){
			// Zelle hervorheben, wenn Wert != 0
			if (rm.daten_speicher[i] != 0) {
				 datenSpeicherLabel[i].setOpaque(true);
				 datenSpeicherLabel[i].setForeground(Color.RED);
			} else {
				 datenSpeicherLabel[i].setOpaque(false);
				 datenSpeicherLabel[i].setForeground(UIManager.getColor("Label.foreground"));
			}
			datenSpeicherLabel[i].setText(getDatenspeicherString(i));
		}
		// This blocks the calling thread until a key press calls weiter(). Key events arrive on
		// Swing's event thread, so this method must be called from another thread.
		if (!runMode)
			halt();

	}

	/**
	 * Aktualisiere Titelzeile mit Ergebnis
	 */
	public void zeigeErgebnis() {
		// White on black marks the title as showing a result instead of the file name.
		titelLabel.setBackground(Color.BLACK);
		titelLabel.setForeground(Color.WHITE);
		// letzte Ausgabe in der Titelzeile anzeigen
		titelLabel.setText(String.format("   %s %d   ", "Ausgabe:", rm.ergebnis));
	}

	/**
	 * Waits on this frame's monitor, the same one that weiter() notifies. An interrupt is only
	 * printed, and the step then continues as if a key had been pressed.
	 */
	private synchronized void halt() {
		try {
			wait(); // halt simulator
		} catch (InterruptedException iex) {
			System.out.println(iex);
		}
	}

	private synchronized void weiter() {
		// Wakes any thread waiting in halt(). If none is waiting, the key press has no effect on
		// the machine.
		notifyAll();
	}

	private void setzeRunMode() {
		runMode = true;
	}

	class Horch extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent event) {
			// runMode is set before weiter(), so the thread woken now already sees it and skips
			// every later pause.
			if ( event.getKeyCode() == KeyEvent.VK_G) {
				setzeRunMode();
			}
			weiter();
		}
	}
}
