/*
 * Offers one synthesizer device that makes no sound, unlike a real javax.sound.midi synthesizer.
 * Its receiver only prints and counts note-on messages with a velocity above zero (velocity zero
 * means note off in MIDI), and it has no instruments or soundbank.
 */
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

/**
 * Stand-in for the phone's synthesizer on machines with no audio line: chosen with
 * -Djavax.sound.midi.Synthesizer=StubSynthesizer, it receives the notes of the sequencer that
 * MicroEmulator's MIDI player runs, prints one line per note and counts them.
 */
public class StubSynthesizer extends MidiDeviceProvider
{
    public static volatile int notes;

    static final MidiDevice.Info INFO = new MidiDevice.Info("Stub synthesizer", "CourtMaster", "Prints the notes", "1.0")
    {
    };

    static final Device DEVICE = new Device();

    public MidiDevice.Info[] getDeviceInfo()
    {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info)
    {
        if (info != INFO)
        {
            throw new IllegalArgumentException(String.valueOf(info));
        }
        return DEVICE;
    }

    static class Device implements Synthesizer, Receiver
    {
        boolean open;

        public void send(MidiMessage message, long timeStamp)
        {
            if (message instanceof ShortMessage)
            {
                ShortMessage m = (ShortMessage) message;
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0)
                {
                    System.out.println("note " + m.getData1());
                    notes++;
                }
            }
        }

        public MidiDevice.Info getDeviceInfo()
        {
            return INFO;
        }

        public void open()
        {
            open = true;
        }

        public void close()
        {
            open = false;
        }

        public boolean isOpen()
        {
            return open;
        }

        public long getMicrosecondPosition()
        {
            return -1;
        }

        public int getMaxReceivers()
        {
            return -1;
        }

        public int getMaxTransmitters()
        {
            return 0;
        }

        public Receiver getReceiver()
        {
            return this;
        }

        public java.util.List<Receiver> getReceivers()
        {
            return java.util.Collections.<Receiver>singletonList(this);
        }

        public Transmitter getTransmitter()
        {
            return null;
        }

        public java.util.List<Transmitter> getTransmitters()
        {
            return java.util.Collections.<Transmitter>emptyList();
        }

        public int getMaxPolyphony()
        {
            return 32;
        }

        public long getLatency()
        {
            return 0;
        }

        /**
         * Returns no channels, where a standard MIDI synthesizer gives sixteen.
         */
        public MidiChannel[] getChannels()
        {
            return new MidiChannel[0];
        }

        public VoiceStatus[] getVoiceStatus()
        {
            return new VoiceStatus[0];
        }

        public boolean isSoundbankSupported(Soundbank soundbank)
        {
            return false;
        }

        public boolean loadInstrument(Instrument instrument)
        {
            return false;
        }

        public void unloadInstrument(Instrument instrument)
        {
        }

        public boolean remapInstrument(Instrument from, Instrument to)
        {
            return false;
        }

        public Soundbank getDefaultSoundbank()
        {
            return null;
        }

        public Instrument[] getAvailableInstruments()
        {
            return new Instrument[0];
        }

        public Instrument[] getLoadedInstruments()
        {
            return new Instrument[0];
        }

        public boolean loadAllInstruments(Soundbank soundbank)
        {
            return false;
        }

        public void unloadAllInstruments(Soundbank soundbank)
        {
        }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patches)
        {
            return false;
        }

        public void unloadInstruments(Soundbank soundbank, Patch[] patches)
        {
        }
    }
}
