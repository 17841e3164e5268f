/*
 * Provides the control panel that ElanTranscriber.getControlPanel creates once and reuses; it
 * holds only a 10-pixel vertical spacer and ignores change events.
 */
package at.ixdavan.spsc.transcriber.elan_transcriber;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ElanTranscriberPanel extends JPanel implements ChangeListener {
	public ElanTranscriberPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createVerticalStrut(10));
	}

	public void stateChanged(ChangeEvent e) {
	
	}
}
