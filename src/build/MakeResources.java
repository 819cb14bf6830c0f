/*
 * Generates the game's data files at build time. main fills the font table first, because every
 * Pic.text call reads it. It then writes the string-and-settings file, the palette file, three
 * packed sprite pages, two PNG pictures and six one-channel MIDI tracks, each under a short
 * numeric name in the target folder. Pictures are built as Pic grids of small colour indexes:
 * picture maps them through four ARGB colours, while page packs them into shorts. The settings
 * area is assembled from the rows of nodes and the command words of script, packed big-endian by
 * ints.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes every resource file that GameCanvas and MenuScreen load into the folder named by the
 * first argument (the root of the class path): the string and settings file "15", the sprite
 * pages "2", "5" and "6", the palettes "8", the pictures "4" and "10" and the MIDI tracks.
 * Pictures and music are plain placeholders; the font is a real 5x8 pixel font.
 */
public class MakeResources
{
    // Characters 32..126, five columns each, bit 0 the top row, bit 7 the descender row
    static final String FONT =
        "000000000000005F00000007000700147F147F14242A7F2A12231308646236495522500005030000001C2241"
        + "000041221C00082A1C2A0808083E080800503000000808080808006060000020100804023E5149453E00427F"
        + "400042615149462141454B311814127F1027454545393C4A49493001710905033649494936064949291E0036"
        + "36000000563600000814224100141414141400412214080201510906324979413E7E1111117E7F494949363E"
        + "414141227F4141221C7F494949417F090901013E414151327F0808087F00417F41002040413F017F08142241"
        + "7F404040407F0204027F7F0408107F3E4141413E7F090909063E4151215E7F09192946464949493101017F01"
        + "013F4040403F1F2040201F7F2018207F631408146303047804036151494543007F4141000204081020004141"
        + "7F0004020102048080808080000102040020545454787F484444383844444420384444487F3854545418087E"
        + "09010218A4A4A47C7F0804047800447D40004080847D007F1028440000417F40007C041804787C0804047838"
        + "44444438FC2424241818242424FC7C080404084854545420043F4440203C4040207C1C2040201C3C4030403C"
        + "44281028441CA0A0A07C4464544C44000836410000007F000000413608001008081008";

    /**
     * Column bytes of the pixel font, five per printable character from space to tilde; the glyph
     * for character ch starts at (ch - 32) * 5.
     */
    static int[] font = new int[95 * 5];

    public static void main(String[] args) throws Exception
    {
        String hex = FONT;
        for (int k = 0; k < font.length; k++)
        {
            // Each entry takes two hex digits, so the string must hold at least 950 digits; a
            // shorter one throws StringIndexOutOfBoundsException here.
            font[k] = Integer.parseInt(hex.substring(k * 2, k * 2 + 2), 16);
        }
        // args[0] is required; mkdirs also creates missing parent folders and leaves an existing
        // folder as it is.
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir, "15", strings());
        write(dir, "8", palettes());
        write(dir, "5", menuPage());
        write(dir, "2", titlePage());
        write(dir, "6", matchPage());
        // Each picture gets four ARGB colours, selected by the values 0..3 its Pic holds; index 0
        // fills every pixel no fill touched.
        picture(dir, "4", board(), new int[] {0xFF307030, 0xFFE0F0E0, 0xFFFFFFFF, 0xFF1B4D1E});
        picture(dir, "10", court(176, 204), new int[] {0xFF3A9A3A, 0xFF3060B0, 0xFFFFFFFF, 0xFF202020});
        // Tracks 0 title, 1 point won, 2 point lost, 3 match won, 4 match lost, 5 menus
        String[] tracks = {"16", "12", "14", "13", "11", "3"};
        // Row t holds the MIDI note numbers of tracks[t], one per eighth note; 60 is middle C.
        int[][] notes =
        {
            {60, 64, 67, 72, 67, 64, 65, 69, 72, 77, 72, 67, 60},
            {72, 76, 79},
            {67, 63, 60},
            {60, 64, 67, 72, 76, 79, 84},
            {67, 65, 63, 60, 55},
            {67, 65, 64, 62, 60, 62, 64, 65, 67, 72}
        };
        for (int t = 0; t < tracks.length; t++)
        {
            // PPQ with a resolution of 4 makes a quarter note 4 ticks, so each 2-tick note below
            // is an eighth note.
            Sequence sequence = new Sequence(Sequence.PPQ, 4);
            Track track = sequence.createTrack();
            for (int n = 0; n < notes[t].length; n++)
            {
                // Note n sounds from tick 2n to 2n + 2 on channel 0 at velocity 96; the
                // thirteen-note title track thus ends at tick 26.
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[t][n], 96), n * 2));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[t][n], 0), n * 2 + 2));
            }
            // File type 0 keeps everything in a single track, matching the one track created
            // above.
            MidiSystem.write(sequence, 0, new File(dir, tracks[t]));
        }
    }

    /**
     * Replaces any existing file of that name; try-with-resources closes the stream even when the
     * write fails.
     */
    static void write(File dir, String name, byte[] data) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
        {
            out.write(data);
        }
    }

    // ---- "15": strings, then the settings table at 3744 ----

    static String[] text = new String[251];

    // One string in each of the three languages (0 French, 1 English, 2 German)
    static void put(int id, String fr, String en, String de)
    {
        // Ids are thus grouped in threes, id + language, so each put call must start three ids
        // after the previous group, as all calls below do.
        text[id] = fr;
        text[id + 1] = en;
        text[id + 2] = de;
    }

    /**
     * Lays out a count short, then each string as a short length that includes the terminating
     * zero, its characters and that zero; "Aide" takes 2 + 4 + 1 = 7 bytes. After padding to 3744
     * comes the settings area: five offset shorts, then per block a count short followed by its
     * bytes.
     */
    static byte[] strings() throws IOException
    {
        // Ids that no put call reaches stay empty rather than null, so the writing loop can take
        // their length; each then costs three bytes.
        java.util.Arrays.fill(text, "");
        put(0, "Tournoi", "Tournament", "Turnier");
        put(3, "Match rapide", "Quick match", "Schnelles Match");
        put(6, "Options", "Options", "Optionen");
        // Round names take ids 9 to 26: round k + 1 starts at 9 + 3k.
        for (int k = 0; k < 6; k++)
        {
            put(9 + k * 3, "Tour " + (k + 1), "Round " + (k + 1), "Runde " + (k + 1));
        }
        put(27, "Finale", "Final", "Finale");
        put(30, "Aide", "Help", "Hilfe");
        put(33, "A propos", "About", "Info");
        put(36, "Nouveau tournoi", "New tournament", "Neues Turnier");
        put(39, "Continuer", "Continue", "Fortsetzen");
        put(42, "Niveau", "Skill", "Stufe");
        put(45, "Jeux", "Games", "Spiele");
        put(48, "Vitesse", "Speed", "Tempo");
        put(51, "Jouer", "Start", "Start");
        put(54, "Son", "Sound", "Ton");
        put(57, "Vibreur", "Vibration", "Vibration");
        put(60, "Langue", "Language", "Sprache");
        put(63, "Menus: haut/bas ou 2/8 pour choisir, select ou 5 pour valider, touche droite"
            + " pour revenir.\nMatch: gauche/droite ou 4/6 pour bouger, select ou 5 pour servir."
            + " Touchez la balle pour la renvoyer; une balle qui passe votre ligne donne le point"
            + " a l'adversaire. 15, 30, 40, jeu; a 40-40 il faut deux points d'ecart. Touche"
            + " droite: pause.",
            "Menus: up/down or 2/8 move, select or 5 chooses, the right soft key goes back.\n"
            + "Match: left/right or 4/6 move, select or 5 serves. Reach the ball to return it;"
            + " a ball that passes your baseline is a point for the other side. Points go 15,"
            + " 30, 40, game; at 40-40 one side must lead by two. Win the set number of games"
            + " to win the match. Right soft key: pause.",
            "Menues: hoch/runter oder 2/8 waehlen, Select oder 5 bestaetigt, die rechte Taste"
            + " geht zurueck.\nMatch: links/rechts oder 4/6 bewegen, Select oder 5 schlaegt auf."
            + " Erreiche den Ball, um ihn zurueckzuspielen; ein Ball hinter deiner Grundlinie ist"
            + " ein Punkt fuer den Gegner. 15, 30, 40, Spiel; bei 40-40 braucht es zwei Punkte"
            + " Vorsprung. Rechte Taste: Pause.");
        put(66, "Pause", "Paused", "Pause");
        put(69, "bas", "Low", "Niedrig");
        put(72, "moyen", "Medium", "Mittel");
        put(75, "haut", "High", "Hoch");
        put(78, "non", "Off", "Aus");
        put(81, "oui", "On", "An");
        put(84, "Gagne!", "You win!", "Gewonnen!");
        put(87, "Perdu!", "You lose!", "Verloren!");
        put(90, "Vous", "You", "Du");
        put(93, "contre", "vs", "gegen");
        put(102, "Bravo!", "Well done!", "Gut gemacht!");
        put(105, "Tour gagne.", "You won this round.", "Runde gewonnen.");
        put(108, "Au tour suivant!", "On to the next one!", "Auf zur naechsten!");
        put(111, "Dommage!", "Bad luck!", "Schade!");
        put(114, "Tour perdu.", "You lost this round.", "Runde verloren.");
        put(117, "Reessayez!", "Try again!", "Versuch es nochmal!");
        put(120, "Felicitations!", "Congratulations!", "Glueckwunsch!");
        put(123, "Vous etes", "You are the", "Du bist der");
        put(126, "le champion!", "champion!", "Champion!");
        put(204, "Chargement...", "Loading...", "Laden...");
        // Language names are single entries at 240, 241 and 242, the same in every language; they
        // are the text ids of node 8's rows.
        text[240] = "Francais";
        text[241] = "English";
        text[242] = "Deutsch";
        String[] names = {"Ace", "Bolt", "Clay", "Dash", "Echo", "Flint", "Grand"};
        // Character names fill ids 244 to 250, the last of the 251 entries.
        for (int k = 0; k < names.length; k++)
        {
            text[244 + k] = names[k];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(text.length);
        for (String s : text)
        {
            out.writeShort(s.length() + 1);
            // writeBytes writes only the low eight bits of each char; the strings above use plain
            // ASCII letters only.
            out.writeBytes(s);
            out.writeByte(0);
        }
        // The settings area must start at byte 3744, so a string table that grows past it fails
        // the build instead of overlapping it.
        if (bytes.size() > 3744)
        {
            throw new IOException("string table ends at " + bytes.size() + ", past 3744");
        }
        out.write(new byte[3744 - bytes.size()]);
        // Settings: entry 1 the character data, 3 the node table, 4 the command script
        byte[][] blocks = {{}, characters(), {}, ints(nodes()), ints(script())};
        // Counts are in each block's own units: bytes for the character data, four-byte ints for
        // the node and script tables.
        int[] counts = {0, blocks[1].length, 0, blocks[3].length / 4, blocks[4].length / 4};
        // Offset entry i sits at 3744 + 2i and stores the distance from its own position to block
        // i's count short. Entry 0 holds 10, reaching 3754; block 0 is only its count, so block 1
        // starts at 3756, which entry 1 at 3746 reaches with 12 - 2 = 10.
        int distance = blocks.length * 2;
        for (int i = 0; i < blocks.length; i++)
        {
            out.writeShort(distance - i * 2);
            // Each block occupies its count short plus its bytes.
            distance += 2 + blocks[i].length;
        }
        for (int i = 0; i < blocks.length; i++)
        {
            out.writeShort(counts[i]);
            out.write(blocks[i]);
        }
        return bytes.toByteArray();
    }

    // Per character (0 the player, 1..7 the opponents): speed in 1/16 px a frame, reach in px
    static byte[] characters()
    {
        // Pairs at character * 2 and character * 2 + 1, the indexes MenuScreen reads; the player's
        // 40 is 2.5 px a frame.
        return new byte[] {40, 12, 22, 9, 24, 10, 26, 10, 28, 11, 30, 11, 32, 12, 34, 13};
    }

    static byte[] ints(int[] values)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int v : values)
        {
            // Big-endian: ByteArrayOutputStream.write keeps only the low byte, so each shift picks
            // one byte, highest first.
            bytes.write(v >>> 24);
            bytes.write(v >>> 16);
            bytes.write(v >>> 8);
            bytes.write(v);
        }
        return bytes.toByteArray();
    }

    // A node row: script id, text id, save index, label kind
    static int row(int script, int textId, int save, int kind)
    {
        // Script id in bits 0..11, text id in 12..22, save index in 23..28, kind from 29; they
        // only stay apart while script < 4096, textId < 2048 and save < 64. Example: row(8, 42, 1,
        // 3) is 0x6082A008.
        return script | textId << 12 | save << 23 | kind << 29;
    }

    static int[] nodes()
    {
        // Each node is 0x80000000 plus its node number, one further word, its item rows and -1, so
        // no row may equal -1. Node numbers are the targets of GO commands: node 0's rows run
        // scripts 1 to 5, and script 2 goes to node 2, whose rows cycle skill, games and speed and
        // start a quick match.
        return new int[]
        {
            0x80000000, 0xF0, row(1, 0, 0, 0), row(2, 3, 0, 0), row(3, 6, 0, 0), row(4, 30, 0, 0),
                row(5, 33, 0, 0), -1,
            0x80000001, 0, row(6, 36, 0, 0), row(7, 39, 0, 0), -1,
            0x80000002, 0, row(8, 42, 1, 3), row(9, 45, 2, 1), row(10, 48, 3, 3), row(11, 51, 0, 0), -1,
            0x80000003, 0, row(12, 54, 7, 2), row(13, 57, 8, 2), row(14, 60, 0, 0), -1,
            0x80000004, 1, row(0, 63, 0, 0), -1,
            0x80000005, 3, -1,
            0x80000006, 2, -1,
            0x80000007, 4, -1,
            0x80000008, 0, row(15, 240, 0, 0), row(16, 241, 0, 0), row(17, 242, 0, 0), -1
        };
    }

    /**
     * Opcodes sit in the top four bits. For IF and SET the operand is a save index shifted left by
     * 8 plus a value in the low eight bits; for GO it is a node number shifted by 8; for RELABEL
     * it is a node row without its script id.
     */
    static final int IF = 0x10000000;
    static final int ELSE = 0x20000000;
    static final int END = 0x30000000;
    static final int GO = 0x70000000;
    static final int SET = 0x80000000;
    static final int RELABEL = 0xA0000000;
    static final int PLAY = 0xC0000000;
    static final int STOP = 0xD0000000;
    static final int BUZZ = 0xE0000000;
    static final int BACK = 0xF0000000;

    static int[] script()
    {
        // Items are packed back to back into a 400-word buffer and trimmed afterwards; the items
        // shown take 113 words, and more than 400 would throw ArrayIndexOutOfBoundsException.
        int[] data = new int[400];
        int n = 0;
        // Each item starts with the script id that node rows refer to. Script 6 sets saveData[33]
        // to 3, [35] to 1 and the round in [19] to 0, then goes to node 5; script 11 does the same
        // with 2 in [33] for a quick match. Scripts 12 and 13 flip saveData[7] and [8] between 0
        // and 1, playing or stopping music or buzzing, then relabel their row; scripts 15 to 17
        // store the language in saveData[9].
        int[][] items =
        {
            {1, GO | 1 << 8}, {2, GO | 2 << 8}, {3, GO | 3 << 8}, {4, GO | 4 << 8}, {5, GO | 6 << 8},
            {6, SET | 33 << 8 | 3, SET | 35 << 8 | 1, SET | 19 << 8, GO | 5 << 8},
            {7, IF | 22 << 8 | 1, SET | 33 << 8 | 3, GO | 5 << 8, END},
            cycle(8, 1, 0, 2, row(0, 42, 1, 3)),
            cycle(9, 2, 1, 5, row(0, 45, 2, 1)),
            cycle(10, 3, 0, 2, row(0, 48, 3, 3)),
            {11, SET | 33 << 8 | 2, SET | 35 << 8 | 1, GO | 5 << 8},
            {12, IF | 7 << 8 | 1, SET | 7 << 8, STOP, ELSE, SET | 7 << 8 | 1, PLAY, END,
                RELABEL | row(0, 54, 7, 2) >>> 12},
            {13, IF | 8 << 8 | 1, SET | 8 << 8, ELSE, SET | 8 << 8 | 1, BUZZ, END,
                RELABEL | row(0, 57, 8, 2) >>> 12},
            {14, GO | 8 << 8},
            {15, SET | 9 << 8, SET | 10 << 8 | 1, BACK},
            {16, SET | 9 << 8 | 1, SET | 10 << 8 | 1, BACK},
            {17, SET | 9 << 8 | 2, SET | 10 << 8 | 1, BACK}
        };
        for (int[] item : items)
        {
            for (int command : item)
            {
                data[n++] = command;
            }
            // -1 ends an item, so no command word may equal -1.
            data[n++] = -1;
        }
        return java.util.Arrays.copyOf(data, n);
    }

    // Steps saveData[save] through low..high and back to low, then relabels the item
    static int[] cycle(int id, int save, int low, int high, int labelRow)
    {
        // One id, three words per value below high, one SET back to low, one END per IF and the
        // RELABEL: 4 * (high - low) + 3. cycle(8, 1, 0, 2, ...) gives 11 words: 8, IF s1=0, SET
        // s1=1, ELSE, IF s1=1, SET s1=2, ELSE, SET s1=0, END, END, RELABEL.
        int[] item = new int[4 * (high - low) + 3];
        int n = 0;
        item[n++] = id;
        for (int v = low; v < high; v++)
        {
            item[n++] = IF | save << 8 | v;
            item[n++] = SET | save << 8 | v + 1;
            item[n++] = ELSE;
        }
        item[n++] = SET | save << 8 | low;
        for (int v = low; v < high; v++)
        {
            item[n++] = END;
        }
        // Shifting off the 12 script-id bits leaves text id, save index and kind in the low 20
        // bits, clear of the opcode.
        item[n] = RELABEL | labelRow >>> 12;
        return item;
    }

    // ---- "8": palettes (ARGB4444) ----

    static byte[] palettes() throws IOException
    {
        // Each bank is a short count of colours per row, a short row count and then its ARGB4444
        // shorts row by row; banks sit at byte offsets 0, 448 and 1056 with zero padding between
        // them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 0: the match; row 0 labels, 1 ball, 2..9 the characters' shirts; the transparent colour
        // is the court's, or black behind the labels
        int[] shirts = {0xF22E, 0xFE22, 0xF2A2, 0xFA2A, 0xFEA2, 0xF2AA, 0xF555, 0xFA52};
        // Four colours a row and ten rows: the eight-colour bank call fills rows 0 and 1, the loop
        // fills rows 2 to 9.
        out.writeShort(4);
        out.writeShort(10);
        bank(out, new int[] {0, 0xFFFF, 0xF000, 0xFFF0, 0x036B, 0xF000, 0xF888, 0xFEF3});
        for (int shirt : shirts)
        {
            // Colour 0 has alpha 0 and colour 2 is the shirt; MenuScreen picks row 2 + character
            // for each player.
            bank(out, new int[] {0x036B, 0xFFCA, shirt, 0xFFFF});
        }
        // The bank ends at 84 bytes; new byte[] throws NegativeArraySizeException if a bank
        // outgrows the space before the next offset.
        out.write(new byte[448 - bytes.size()]);
        // 448: the menus; row 0 text, 1 soft-key icons and scroll arrows. MicroEmulator's drawRGB
        // copies a transparent pixel instead of blending it: its colour is the board's panel
        out.writeShort(4);
        out.writeShort(2);
        bank(out, new int[] {0x0EFE, 0xF000, 0xF666, 0xFFFF, 0x0EFE, 0xF037, 0xFFFF, 0xFFE0});
        out.write(new byte[1056 - bytes.size()]);
        // 1056: the title; row 0 logos, 1 tiles
        out.writeShort(16);
        out.writeShort(2);
        // Sixteen colours a row and two rows; entries left at zero are fully transparent.
        int[] title = new int[32];
        title[1] = 0xF050;
        title[2] = 0xFFFF;
        title[3] = 0xFFE0;
        title[17] = 0xF3A3;
        title[18] = 0xF4B4;
        bank(out, title);
        return bytes.toByteArray();
    }

    /**
     * Each colour becomes a big-endian short; only the low 16 bits of each int are written.
     */
    static void bank(DataOutputStream out, int[] colors) throws IOException
    {
        for (int c : colors)
        {
            out.writeShort(c);
        }
    }

    // ---- pictures as colour indexes ----

    static class Pic
    {
        int w;
        int h;
        /**
         * Sprite offsets, written into sprite pages by page; picture ignores them.
         */
        int ox;
        int oy;
        /**
         * Colour index per pixel, row-major: pixel (i, j) is p[j * w + i].
         */
        int[] p;

        Pic(int w, int h)
        {
            this.w = w;
            this.h = h;
            p = new int[w * h];
        }

        /**
         * Sets each pixel of the rectangle to c and returns the picture for chaining. There is no
         * clipping: a rectangle past the right edge wraps into the next row, and one past the
         * bottom throws.
         */
        Pic fill(int x, int y, int fw, int fh, int c)
        {
            for (int j = y; j < y + fh; j++)
            {
                for (int i = x; i < x + fw; i++)
                {
                    p[j * w + i] = c;
                }
            }
            return this;
        }

        // Draws text with the pixel font, each pixel scale x scale; centred across the picture when x < 0
        Pic text(String s, int x, int y, int scale, int c)
        {
            if (x < 0)
            {
                // Before scaling, a string is s.length() * 6 - 1 px wide: five columns per glyph
                // plus one blank column between glyphs. Eleven characters at scale 2 are 130 px,
                // so on a 176 px picture x = 23.
                x = (w - (s.length() * 6 - 1) * scale) / 2;
            }
            for (int k = 0; k < s.length(); k++)
            {
                for (int col = 0; col < 5; col++)
                {
                    // Characters outside 32..126 fall outside the font table and throw
                    // ArrayIndexOutOfBoundsException.
                    int bits = font[(s.charAt(k) - 32) * 5 + col];
                    for (int r = 0; r < 8; r++)
                    {
                        // Bit r of a column byte is row r, counted from the top.
                        if ((bits >> r & 1) != 0)
                        {
                            fill(x + (k * 6 + col) * scale, y + r * scale, scale, scale, c);
                        }
                    }
                }
            }
            return this;
        }
    }

    /**
     * One character in colour 1 on a 5x8 picture, with ox as its horizontal offset.
     */
    static Pic glyph(char ch, int ox)
    {
        Pic pic = new Pic(5, 8).text(String.valueOf(ch), 0, 0, 1, 1);
        pic.ox = ox;
        return pic;
    }

    /**
     * A 176x204 picture: a colour-1 panel from y 64 to 191 edged by colour-3 lines above and
     * below, with a scale-2 title centred at y 22.
     */
    static Pic board()
    {
        return new Pic(176, 204).fill(0, 64, 176, 128, 1).fill(0, 62, 176, 2, 3).fill(0, 192, 176, 1, 3)
            .text("COURTMASTER", -1, 22, 2, 2);
    }

    static Pic court(int w, int h)
    {
        return new Pic(w, h).fill(w / 2 - 50, 8, 100, h - 16, 1).fill(w / 2 - 50, 8, 100, 2, 2)
            .fill(w / 2 - 50, h - 10, 100, 2, 2).fill(w / 2 - 50, 8, 2, h - 16, 2)
            .fill(w / 2 + 48, 8, 2, h - 16, 2).fill(w / 2 - 56, h / 2 - 1, 112, 3, 3);
    }

    static void picture(File dir, String name, Pic pic, int[] colors) throws IOException
    {
        BufferedImage image = new BufferedImage(pic.w, pic.h, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < pic.p.length; k++)
        {
            // Pixel k sits at (k % w, k / w); its index must be below colors.length, which is four
            // for both pictures.
            image.setRGB(k % pic.w, k / pic.w, colors[pic.p[k]]);
        }
        ImageIO.write(image, "png", new File(dir, name));
    }

    // ---- sprite pages ----

    // Writes a page; a null sprite shares sprite 0 of the page, steps are {dx, dy, sprite, duration}
    static byte[] page(int bits, Pic[] sprites, int[][][] animations) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int frames = 0;
        for (int[][] animation : animations)
        {
            frames += animation.length;
        }
        out.writeShort(bits);
        out.writeShort(animations.length);
        out.writeShort(frames);
        out.writeShort(sprites.length);
        // Pixels per short: 8 at 2 bits, 4 at 4 bits; bits must divide 16, as 2 and 4 do.
        int perShort = 16 / bits;
        for (Pic pic : sprites)
        {
            if (pic == null)
            {
                // A null sprite is the single short 0x4000, with no size or pixels.
                out.writeShort(0x4000);
                continue;
            }
            // Rounded up, so a partial last short is padded with zero pixels; a 16x11 icon at 2
            // bits is 176 pixels in 22 shorts.
            int count = (pic.p.length + perShort - 1) / perShort;
            out.writeShort(count);
            out.writeShort(pic.w);
            out.writeShort(pic.h);
            out.writeShort(pic.ox);
            out.writeShort(pic.oy);
            for (int k = 0; k < count; k++)
            {
                int value = 0;
                for (int j = 0; j < perShort && k * perShort + j < pic.p.length; j++)
                {
                    // The first pixel of each group goes in the lowest bits; a value wider than
                    // bits would spill into its neighbour.
                    value |= pic.p[k * perShort + j] << j * bits;
                }
                out.writeShort(value);
            }
        }
        for (int[][] animation : animations)
        {
            // Frame count in the high byte; the low bit is 1 when the first step has a fifth
            // element, as in the one-step stand and ball animations.
            out.writeShort(animation.length << 8 | (animation[0].length > 4 ? 1 : 0));
            for (int[] step : animation)
            {
                // dx and dy as one signed byte each, then the sprite index and duration in one
                // short.
                out.writeShort((step[0] & 0xFF) << 8 | step[1] & 0xFF);
                out.writeShort(step[2] << 8 | step[3]);
            }
        }
        return bytes.toByteArray();
    }

    // "5": 0 select, 1 back, 2 exit icons; 3 + (ch - 32) the glyphs, 131 + (ch - 32) the same
    // glyphs with 3 px of lead for labels (drawn 2 px closer); 245, 246 the scroll arrows
    static byte[] menuPage() throws IOException
    {
        // Glyph sprites take 3..97 and 131..225; the indexes between stay null and are written as
        // shared entries.
        Pic[] sprites = new Pic[247];
        sprites[0] = new Pic(16, 11).fill(0, 0, 16, 11, 1).text("OK", 3, 1, 1, 2);
        sprites[1] = new Pic(16, 11).fill(0, 0, 16, 11, 1).text("<", 5, 1, 1, 2);
        sprites[2] = new Pic(16, 11).fill(0, 0, 16, 11, 1).text("X", 5, 1, 1, 2);
        for (char ch = 32; ch < 127; ch++)
        {
            sprites[3 + ch - 32] = glyph(ch, 0);
            sprites[131 + ch - 32] = glyph(ch, 3);
        }
        sprites[245] = new Pic(9, 5);
        sprites[246] = new Pic(9, 5);
        for (int r = 0; r < 5; r++)
        {
            // Row r of the first arrow is 2r + 1 px wide, centred on column 4 and widening
            // downward, so it points up; the second mirrors it vertically.
            sprites[245].fill(4 - r, r, 2 * r + 1, 1, 1);
            sprites[246].fill(4 - r, 4 - r, 2 * r + 1, 1, 1);
        }
        return page(2, sprites, new int[0][][]);
    }

    // "2": 0 and 5 the logos, 1 the background tile
    static byte[] titlePage() throws IOException
    {
        Pic tile = new Pic(32, 32);
        for (int k = 0; k < 32 * 32; k++)
        {
            // Pixels above and left of the anti-diagonal (column + row < 32) get colour 1, the
            // rest colour 2.
            tile.p[k] = k % 32 + k / 32 < 32 ? 1 : 2;
        }
        Pic logo = new Pic(160, 24).fill(0, 0, 160, 24, 3).fill(2, 2, 156, 20, 1).text("COURTMASTER", -1, 4, 2, 2);
        Pic maker = new Pic(80, 12).fill(0, 0, 80, 12, 1).text("GAMECO", -1, 2, 1, 3);
        // Sprites 2 to 4 are null, so only 0, 1 and 5 carry pixels, at 4 bits a pixel.
        return page(4, new Pic[] {logo, tile, null, null, null, maker}, new int[0][][]);
    }

    // "6": 0 a player standing, 1 swinging, 2 the ball; animations 0 stand, 1 swing, 2 ball
    static byte[] matchPage() throws IOException
    {
        // Colour 1 for head and legs, colour 2 (the shirt) for the body, colour 3 for the racket
        // at the right edge; swing moves the racket to a bar across the top.
        Pic stand = new Pic(9, 15).fill(3, 0, 3, 4, 1).fill(1, 4, 7, 7, 2).fill(2, 11, 2, 4, 1)
            .fill(5, 11, 2, 4, 1).fill(8, 3, 1, 6, 3);
        Pic swing = new Pic(9, 15).fill(3, 0, 3, 4, 1).fill(1, 4, 7, 7, 2).fill(2, 11, 2, 4, 1)
            .fill(5, 11, 2, 4, 1).fill(0, 2, 9, 2, 3);
        Pic ball = new Pic(4, 4).fill(1, 0, 2, 4, 3).fill(0, 1, 4, 2, 3);
        // The offsets are the negated coordinates of pixel (4, 14), the bottom middle of the 9x15
        // figure; the ball's are its centre (2, 2).
        stand.ox = -4;
        stand.oy = -14;
        swing.ox = -4;
        swing.oy = -14;
        ball.ox = -2;
        ball.oy = -2;
        // The swing shows sprite 1 for 4, then sprite 0 for 1; once it is done, MenuScreen puts
        // the player back on animation 0.
        int[][][] animations =
        {
            {{0, 0, 0, 1, 1}},
            {{0, 0, 1, 4}, {0, 0, 0, 1}},
            {{0, 0, 2, 1, 1}}
        };
        return page(2, new Pic[] {stand, swing, ball}, animations);
    }
}
