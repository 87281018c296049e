[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/;
Title1=Radio 86142 live
Length1=-1
Version=2
