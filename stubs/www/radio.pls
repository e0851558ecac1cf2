[playlist]
; Stand-in remote playlist (PLS) on the stub host: a track and the live stream.
File1=http://localhost:8089/song2.wav
Title1=Song Two
Length1=1
File2=http://localhost:8089/live
Title2=Live Radio
Length2=-1
NumberOfEntries=2
Version=2
