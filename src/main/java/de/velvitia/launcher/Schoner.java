/*
 * Runs as a non-interactive, full-screen screen saver showing a SchonerAnsicht. The view is
 * created in onAttachedToWindow, which comes before onDreamingStarted starts it, and
 * onDreamingStopped stops it.
 */
package de.velvitia.launcher;

// Bildschirmschoner: zeigt die SchonerAnsicht im Vollbild.
public class Schoner extends android.service.dreams.DreamService {

    SchonerAnsicht ansicht;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false); // jede Eingabe beendet den Schoner
        setFullscreen(true);
        ansicht = new SchonerAnsicht(this);
        setContentView(ansicht);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        ansicht.starten();
    }

    @Override
    public void onDreamingStopped() {
        ansicht.stoppen();
        super.onDreamingStopped();
    }
}
