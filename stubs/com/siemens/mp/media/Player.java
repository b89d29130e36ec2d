package com.siemens.mp.media;

import javax.microedition.media.MediaException;

// Stand-in for the Siemens phone's player: hands each call on to the host's player.
public class Player {

	private final javax.microedition.media.Player player;

	Player(javax.microedition.media.Player player) {
		this.player = player;
	}

	public void setLoopCount(int count) {
		player.setLoopCount(count);
	}

	public void start() throws MediaException {
		player.start();
	}

	public void stop() throws MediaException {
		player.stop();
	}

	public void close() {
		player.close();
	}
}
