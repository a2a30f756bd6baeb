import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
	 RegmaschHAWxp: Interpreter für Registermaschinen-Code
	 mit Datenspeicherzellen und STA/LDA-Befehlen.
	 Die Programme werden zeilenweise aus einer Datei
	 eingelesen und dann interpretiert.
	 Die Ausgabe-Anweisung kann beliebig oft vorkommen;
	 die jeweils letzte Ausgabe wird in der Titelzeile angezeigt.
	 
	 Der Ablauf wird mit Swing-Elementen visualisiert, z.B. wie 
	 die Register der Maschine Werte annehmen und der Befehlszaehler 
	 voranschreitet. Eingaben (INP-Befehl) erfolgen ueber Dialogfenster.
	 
	 Das intern darstellbare Datum ist vom Datentyp int (Integer). 
*/


public class RegmaschHAWxp extends JFrame {

	/**
	 * Data cells 1..8 are addressable, and cell 0 exists in the array but is not shown.
	 */
	public final int MAX_DATENADR = 8;
	
	/**
	 * Instructions are stored at indices 1..99 because the reader rejects the 100th instruction
	 * line.
	 */
	public final int MAXPROG_GROESSE = 100;

	// Befehlszaehlerwert, der das Programmende markiert
	public final int PROGRAMM_ENDE = 99;

	/*
	   Befehlsdefinitionen
	 */
     static final int NOP = 0;
     /**
      * Each code is the index of its name in befehle. Both lists must keep the same order, because
      * suche_befehls_name returns that index as the opcode.
      */
     static final int LDA = 1;
     static final int LDK = 2;
     static final int STA = 3;
     static final int ADD = 4;
     static final int SUB = 5;
     static final int MUL = 6;
     static final int DIV = 7;
     static final int JMP = 8;
     static final int JEZ = 9;
     static final int JNE = 10;
     static final int JLZ = 11;
     static final int JLE = 12;
     static final int JGZ = 13;
     static final int JGE = 14;
     static final int INP = 15;
     static final int OUT = 16;
     static final int HLT = 17;

	// String-Array fuer (externe) Befehlsnamen des Registermaschinen-Codes
	public String[] befehle = {"NOP",
	                           "LDA",
	                           "LDK",
		                       "STA",
		                       "ADD",
		                       "SUB",
		                       "MUL",
	                           "DIV",
	                           "JMP",
	                           "JEZ",
	                           "JNE",
	                           "JLZ",
	                           "JLE",
	                           "JGZ",
		                       "JGE",
		                       "INP",
		                       "OUT",
		                       "HLT"};

	/**
	 * Counts from 1, and the value PROGRAMM_ENDE stops the run.
	 */
	public int befehls_zaehler; // wie weit ist das Prog gekommen?
	public int akku  = 0;       // Rechenregister
	public int[] daten_speicher; // Datenspeicher des Programms
	public int[] operation;  // Befehlsnr/opcode des jeweiligen Befehls im Interpreter
	public int[] adresse;    // Adresse/Konstante des jeweiligen Befehls

	public int prog_groesse = 0;  // Programmlaenge  
	/**
	 * Stays 0 if HLT runs before any OUT.
	 */
	public int ergebnis ;         // Ausgabewert
    /**
     * Any error prevents execution in main. A warning is only recorded.
     */
    public boolean fehler = false;
	public boolean warnung = false;

	public String titel = null;   // Programmtitel

	// Verbindung zum Objekt, das das Programm anzeigt/visualisiert
	public RMAusgabe zustand;

	public RegmaschHAWxp(String titel) {
		super();
		this.titel = titel;
    }

		
	/**
	 Liest Programm aus der Datei dateiname ein und speichert es
	 in die Felder operation und adresse; der Datenspeicher
	 wird neu angelegt.
	*/
	public void lies_programm_ein(String dateiname) {
		String s;
		int befnr;
		int zeilnr = 0; 

		// The arrays are recreated on every call, so all data cells start at 0.
		daten_speicher = new int[MAX_DATENADR+1];
		operation =  new int[MAXPROG_GROESSE];
		adresse = new int[MAXPROG_GROESSE];

		BufferedReader in;
		
		try {
			in = new BufferedReader(new FileReader(dateiname));
		 
			try {
				while ((s = in.readLine()) != null) {
					zeilnr += 1;
					String wort;
					// Tokens are split on spaces and tabs, and a blank line yields no token and is
					// skipped.
					StringTokenizer tokens = new StringTokenizer(s, " \t", false);
						if (!tokens.hasMoreTokens())
							continue;
									
						// Grundgedanke: Zeile beginnt mit Zeilennr ==> Instruktion,
						// mit ; ==> Kommentar, ansonsten Syntaxfehler
						wort = tokens.nextToken();
						try {
							// stelle fest, ob es sich um eine Zeilennr.
							//  ==> Exception bei Misserfolg
							Integer.parseInt(wort);
							prog_groesse += 1;
							// Reading stops at the 100th instruction line, and lines after it are
							// never checked.
							if (prog_groesse >= MAXPROG_GROESSE) {
								s =  String.format("Zu viele Programmzeilen (max: %d erlaubt)\n",
														MAXPROG_GROESSE);
								JOptionPane.showMessageDialog(this, s);
								fehler = true;
								return;
							}
							if (tokens.hasMoreTokens()) {
								wort = tokens.nextToken();
								if ((befnr = suche_befehls_name(wort)) > 0) {
									operation[prog_groesse] = befnr;
									if (tokens.hasMoreTokens()) {
										wort = tokens.nextToken();
										try {
											// Every instruction needs this third token, HLT
											// included. LDK uses it as a constant and the others
											// use it as an address.
											adresse[prog_groesse] = Integer.parseInt(wort);

											if (tokens.hasMoreTokens()) {
											   wort = tokens.nextToken();
											   // A fourth token not starting with ';' only triggers
											   // a warning, and the instruction is still stored.
											   // Tokens after the fourth are ignored.
											   if (wort.charAt(0) != ';' ) {
											   	   s = String.format("Warnung (Zeile %d): Kommentar muss mit ; starten",
											   	   						zeilnr);
											   	   JOptionPane.showMessageDialog(this, s);
											   	   warnung = true;
											   }
											}
										} catch (NumberFormatException nfex) {
												s = String.format("Fehler (Zeile %d): keine ganzzahlige Adresse/Konstante `%s'",
																		zeilnr, wort) ;
												JOptionPane.showMessageDialog(this,s);
												// Errors do not stop reading, so each faulty line
												// gets its own dialog.
												fehler = true;
										}
									} else {
										s = String.format("Fehler (Zeile %d): keine Adresse/Konstante in `%s'",
																zeilnr, s ) ;
										JOptionPane.showMessageDialog(this,s);
										fehler = true;
									}
								} else {
									   s = String.format("Fehler (Zeile %d): ungueltiger Befehl `%s'",
												zeilnr, wort) ;
									   JOptionPane.showMessageDialog(this,s);
									   fehler = true;
								}
							} else {
								s = String.format("Fehler (Zeile %d): kein Befehl in `%s'",
															zeilnr, s) ;
								JOptionPane.showMessageDialog(this,s);
								fehler = true;
							}
						} catch (NumberFormatException nfex) { // falls keine Zeilennr
							// The token is never empty here, so charAt(0) has a character to read.
							// A leading ';' marks a comment line.
							if (wort.charAt(0) != ';' ) {
								s = String.format("Fehler (Zeile %d): Syntaxfehler in `%s'",
							    					zeilnr, s ) ;
								JOptionPane.showMessageDialog(this,s);
								fehler = true;
							}
						
						}	
								
				} // while
				in.close();
				} catch (IOException exc) {
					JOptionPane.showMessageDialog(this, "Lesefehler" + exc);
					fehler = true;
					return;
				}
		} catch (IOException exc) {
			JOptionPane.showMessageDialog(this, "Kann Datei `" + dateiname  +"' nicht oeffnen: " + exc);
			fehler = true;
			return;
		}

		return;

	} // lies programm ein

	/**
	 Sucht den Befehlsnamen str und liefert seinen
	 Index in befehle durch Vergleich der Strings.
	 Bei Fehlschlag ==> liefere -1
	 Der Vergleich beachtet Gross/Kleinschreibung.
	 @param str Befehlsname
	*/
	private int suche_befehls_name(String str) {

		// Matching is exact and case-sensitive, so "lda" is not found.
		for (int i = 0; i <= HLT ; i++) {
			if (str.equals(befehle[i]))
				return i;
		}
	    return (-1); // erfolgloses Ende
	} // suche befehlsname

	
	/**starte Interpretieren des Programms / Graphiksystem einschalten
	*/
	public void starteInterpreter(String dateipfad) {

		// The constructor makes the window visible, and the interpreter then runs on this calling
		// thread, which halt() blocks in step mode.
		zustand= new RMAusgabe(this, dateipfad);	
		interpreter();		
		
		zustand.ende();

	} // starteInterpreter;
	
 	/**
 	 Führt das Programm Befehl fuer Befehl aus, bis der 
 	 Befehlszaehler PROGRAMM_ENDE erreicht.
 	*/
 	private void interpreter() {
 		
 	  // The data cells keep the values set by lies_programm_ein, and only the accumulator is
 	  // reset.
 	  akku = 0;            // Rechenwerk loeschen  
 	  befehls_zaehler = 1; // Erste Programminstruktion
 	  					   // und los gehts ...                                 
 	  do {

		 // zeige Zustand und Aktionen, i.e. aktuelle Ausgabe
 	     zustand.updateAusgabe();
 	     
 	     // und nun das Geschaeft ...
 	     fuehre_befehl_aus();

 	     // so lange bis 
 	  } while (befehls_zaehler != PROGRAMM_ENDE);  
 	  
 	}   // interpreter
 	
 	
 	/**
 	 Fuehrt aktuellen Befehl aus
 	 Beachte bSP == Befehlszeiger bzw. befehls_zaehler
 	*/
 	private void fuehre_befehl_aus() {
 		
 		String s;
 		String zahl;
 		int adr;
 		int opcode = operation[befehls_zaehler];
 		adr = adresse[befehls_zaehler];
 		switch (opcode) {
     
 		case NOP:
 		    /* NOP < nichts > < nichts > */
 			break;
	  
 		case LDA:
 	 	    /* LDA Akku  := DAdr bSP:= bSP +1 */
 			akku = daten_speicher[adr];
 			befehls_zaehler += 1;
 			break;
 		
 		case LDK:
 	 	    /* LDK Akku  := const bSP:= bSP +1 */
 			akku = adr;
 			befehls_zaehler += 1;
 			break;
 			
 		case STA:
		    /* STA DAdr := Akku bSP:= bSP +1 */
 			daten_speicher[adr] = akku;
 			befehls_zaehler += 1;
 			break;
			
 		case ADD:
 		    /* ADD Akku  := Akku + DAdr bSP:= bSP +1 */
 			akku += daten_speicher[adr];
 			befehls_zaehler += 1;
 			break;

 		case SUB:
 		    /* SUB Akku  := Akku - DAdr bSP:= bSP +1 */
 			akku -= daten_speicher[adr];
 			befehls_zaehler += 1;
 			break;

 		case MUL:
 		    /* MUL Akku  := Akku * DAdr bSP:= bSP +1 */
 			akku *= daten_speicher[adr];
 			befehls_zaehler += 1;
 			break;

 		case DIV:	
 		    /* DIV Akku  := Akku / DAdr bSP:= bSP +1 */
		 	if (daten_speicher[adr] == 0) { 
		 		JOptionPane.showMessageDialog(this,
		 				"Schwerer Fehler: Versuchte Division durch 0 ==> Abbruch!");
		 		befehls_zaehler = PROGRAMM_ENDE;
		 		break;
		 	} 
		 	// Integer division truncates toward zero, so -7 / 2 gives -3.
		 	akku /= daten_speicher[adr] ;
		 	befehls_zaehler += 1;
		 	break;
		 
		case JMP:
			/* JMP bSP := PAdr ; Sprung  */
			befehls_zaehler = adr;
			break;

		case JEZ:
			/* JEZ falls Akku == 0 ==> bSP := PAdr : Sprung */
		 	if (akku == 0) {
		 		befehls_zaehler = adr;
		 	} else {
		 		befehls_zaehler += 1;
		 	}
		 	break;

		case JNE:
			/* JNE falls Akku != 0 ==> bSP := PAdr : Sprung */
		 	if (akku != 0) {
		 		befehls_zaehler = adr;
		 	} else {
		 		befehls_zaehler += 1;
		 	}
		 	break;

		case JLZ:            
			/* JLZ falls Akku < 0 ==> bSP := PAdr : Sprung */
		 	if (akku < 0) {
		 		befehls_zaehler = adr;
		 	} else {
		 		befehls_zaehler += 1;
		 	}
		 	break;

		case JLE:
			/* JLE falls Akku <= 0 ==> bSP := PAdr : Sprung */
		 	 if (akku <= 0) {
		 		 befehls_zaehler = adr;
		 	 } else {
		 		 befehls_zaehler += 1;
		 	 }
		 	break;

		case JGZ: 
			/* JGZ falls Akku > 0 ==> bSP := PAdr : Sprung  */
		 	if (akku > 0) {
		 		befehls_zaehler = adr;
		 	} else {
		 		befehls_zaehler += 1;
		 	}
		 	break;

		case JGE:
			/* JGE falls Akku >= 0 ==> bSP := PAdr : Sprung  */
		 	if (akku >= 0) {
		 		befehls_zaehler = adr ;
		 	} else {
		 		befehls_zaehler += 1;
		 	}
		 	break;
			
		case INP:
			/* INP,  hole Wert in den Datenspeicher DAdr :
			         Modale Dialogbox mit Eingabe
			         bSP:= bSP +1 

			         es muss schon eine korrekte Eingabe erfolgen, 
			         um bSp zu erhoehen
			 */
		 	while (true) {
		 		s = String.format("Neuer Inhalt von Speicherzelle %d: ", adr);
		 		zahl = JOptionPane.showInputDialog(this, s);
		 		// Cancel or closing the dialog asks again, so INP only finishes with a valid
		 		// integer.
		 		if (zahl == null) // Abbrechen/Schliessen ==> erneut fragen
		 			continue;
		 		zahl = zahl.trim();
		 		
		 		try {
		 			daten_speicher[adr] = Integer.parseInt(zahl) ;
		 		} catch (NumberFormatException nfex) {
		 			s = String.format("keine ganze Zahl: %s", zahl);
		 			JOptionPane.showMessageDialog(this,s);
		 			continue;
		 		}
		 		
		 		// nur hier bei richtiger Eingabe verlassen
		 		break;	
		 	}
			
		 	befehls_zaehler += 1;
		 	break;

		  case OUT:

			/* OUT speichert das Ergebnis und zeigt es in der Titelzeile an:
			         Adresse 0 ==> Akku ausgeben
			         Sonstige  ==> Inhalt der Datenspeicherzelle 
			         bSP:= bSP +1 */

			 ergebnis = (adr == 0 ) ? akku: daten_speicher[adr] ;
			 // aktualisiere Ausgabewerte, zeige Ausgabe in der Titelzeile an
			 zustand.zeigeErgebnis();	 	
			 befehls_zaehler += 1;
			 break;
		
		case HLT:
			/* HLT zeige letzte Ausgabe an; beende das Programm */
			// letzte Ausgabe in der Titelzeile anzeigen
			zustand.zeigeErgebnis();
		 	JOptionPane.showMessageDialog(this, 
		 		String.format("Ergebnis: %d - Ende des Programms", ergebnis));
		 	// The loop in interpreter() ends after this step.
		 	befehls_zaehler = PROGRAMM_ENDE; 
		 	break;

		default:
			// oh, oh, sollte nicht vorkommen, nur
			// falls grobe  Intern-Fehler...
			JOptionPane.showMessageDialog(this, "....Programminterner Fehler");
			// An opcode outside 0..HLT ends the whole process with status 1.
			System.exit(1);
		}
     }

 	/**
	  Macht ein Dateiauswahlfenster auf
	 */
	private String getDateipfad()
	{
		String dateiPfad = null;
		String filetyp = "asm";
		final JFileChooser oeffnenDialog = new JFileChooser(getClassPath());
		final FileNameExtensionFilter filter =
			new FileNameExtensionFilter("Registermaschinenprogramme",
										filetyp);
		oeffnenDialog.setFileFilter(filter);
	    final int ergebnis = oeffnenDialog.showOpenDialog(this) ;
	    if (ergebnis == JFileChooser.APPROVE_OPTION) {
	    	dateiPfad  = oeffnenDialog.getSelectedFile().getPath();
		    // The extension is appended only if the name does not already end with it, so "prog"
		    // becomes "prog.asm".
		    dateiPfad += (dateiPfad.endsWith(filetyp) ? "" : "." + filetyp);
	    }
	    return dateiPfad;
	}
	
	/** 
	 * ermittelt aktuellen Class-pfad
	 * falls JAR-File, liefere Pfad zurueck, in dem das JAR-File steht
	 * @return "aktueller Pfad"
	 */
	private String getClassPath() {
		String classpath = System.getProperty("java.class.path");
		
		// When run from a jar, the chooser opens in the jar's directory instead of at the jar
		// file.
		if (classpath.indexOf(".jar") > 0) {
			classpath = new File(classpath).getParent();
		}
        return classpath;
	}
		/**
		   main: Erzeuge Registermaschinenobjekt, lese das Programm ein
		   und interpretiere es. Ist kein Programmname als Argument
		   angegeben, wird ein Dateiauswahlfenster geoeffnet.
		*/
		
		public static void main(String[] argv) {
			String dateipfad = null;
			RegmaschHAWxp rm = 
				new RegmaschHAWxp("HAW-Interpreter für eine Registermaschine Version 2.0");
			
			// Exactly one argument is taken as the path; otherwise the file dialog asks.
			// Cancelling it leaves dateipfad null, and nothing is read or run.
			if (argv.length != 1) {
				// Use the "Open" dialog:
				dateipfad = rm.getDateipfad();
				}
			else {
				dateipfad = argv[0];
			}
			
			if (dateipfad != null) {
				rm.lies_programm_ein(dateipfad);
				if (!rm.fehler) {
					rm.starteInterpreter(dateipfad);
				} else {
					JOptionPane.showMessageDialog(rm, ".. keine Programmausfuehrung wegen Fehler ....");		
				}
			}
			rm.dispose();
		} // main

	

}
