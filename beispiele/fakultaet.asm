; Fakultaet: liest n ein und berechnet n!
; Zelle 1: n (wird heruntergezaehlt), Zelle 2: Ergebnis, Zelle 3: Konstante 1
1  INP 1   ; n einlesen
2  LDK 1
3  STA 2   ; Ergebnis := 1
4  STA 3   ; Konstante 1
5  LDA 1   ; Schleifenanfang
6  JLE 14  ; n <= 0 ==> fertig
7  LDA 2
8  MUL 1   ; Ergebnis := Ergebnis * n
9  STA 2
10 LDA 1
11 SUB 3   ; n := n - 1
12 STA 1
13 JMP 5
14 OUT 2   ; Ergebnis ausgeben
15 HLT 0
