/*
 * Stand-in for the phone's MIDI synthesizer, a device these machines lack (no audio line).
 * It makes no sound: its receiver takes what the sequencer sends and counts the notes.
 * Selected with -Djavax.sound.midi.Synthesizer=com.talbevan.tower.stubs.StubSynthProvider.
 */
package com.talbevan.tower.stubs;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StubSynthProvider extends MidiDeviceProvider {

  static final MidiDevice.Info INFO = new MidiDevice.Info("Stub Synthesizer", "tower",
      "stand-in synthesizer that counts notes", "1.0") {};

  /** Note-on messages received by any stub synthesizer since the JVM started. */
  private static final AtomicInteger NOTES = new AtomicInteger();

  public static int notes() {
    return NOTES.get();
  }

  public MidiDevice.Info[] getDeviceInfo() {
    return new MidiDevice.Info[] {INFO};
  }

  public MidiDevice getDevice(MidiDevice.Info info) {
    if (info != INFO)
      throw new IllegalArgumentException(String.valueOf(info));
    return new Synth();
  }

  static class Synth implements Synthesizer, Receiver {
    private boolean open = false;

    /**
     * Counts each NOTE_ON with a nonzero velocity and sounds nothing, unlike a real synthesizer.
     * In MIDI a velocity of 0 means note off, so those messages are not counted.
     */
    public void send(MidiMessage message, long timeStamp) {
      if (message instanceof ShortMessage) {
        ShortMessage m = (ShortMessage) message;
        if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0)
          NOTES.incrementAndGet();
      }
    }

    public MidiDevice.Info getDeviceInfo() { return INFO; }
    public void open() { open = true; }
    public void close() { open = false; }
    public boolean isOpen() { return open; }
    public Receiver getReceiver() { return this; }
    public List<Receiver> getReceivers() { return Collections.<Receiver>singletonList(this); }
    public long getMicrosecondPosition() { return -1; }
    public int getMaxReceivers() { return -1; }
    public int getMaxTransmitters() { return 0; }
    public Transmitter getTransmitter() { throw new UnsupportedOperationException(); }
    public List<Transmitter> getTransmitters() { return Collections.<Transmitter>emptyList(); }
    public int getMaxPolyphony() { return 0; }
    public long getLatency() { return 0; }
    /**
     * No channels are offered, unlike a real synthesizer, so notes played through MidiChannel
     * calls never reach the count.
     */
    public MidiChannel[] getChannels() { return new MidiChannel[0]; }
    public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
    public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
    public boolean loadInstrument(Instrument instrument) { return false; }
    public void unloadInstrument(Instrument instrument) {}
    public boolean remapInstrument(Instrument from, Instrument to) { return false; }
    public Soundbank getDefaultSoundbank() { return null; }
    public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
    public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
    public boolean loadAllInstruments(Soundbank soundbank) { return false; }
    public void unloadAllInstruments(Soundbank soundbank) {}
    public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) { return false; }
    public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {}
  }
}
