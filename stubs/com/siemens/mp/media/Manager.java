package com.siemens.mp.media;

import java.io.IOException;

import javax.microedition.media.MediaException;

// Stand-in for the Siemens phone's own media API, which no registry serves: it hands on to the
// host's MIDI player (javax.microedition.media), which plays the resource.
public class Manager {

	public static Player createPlayer(String resource) throws IOException, MediaException {
		return new Player(javax.microedition.media.Manager.createPlayer(Manager.class.getResourceAsStream(resource),
				"audio/midi"));
	}
}
