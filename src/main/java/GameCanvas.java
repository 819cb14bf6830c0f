/*
 * Runs a 176×204 game screen on a background thread that ticks every 66 ms. Each tick goes through
 * one of three states: a title and loading sequence, a board built from data tables, or a separate
 * menu screen object. Data comes from packed resources: a string table, node and command tables
 * reached through an offset directory, sprite pages with frame animations, and 4-bit palettes
 * expanded to ARGB. The board walks a node graph whose entries become selectable or word-wrapped
 * text items, and selecting an item runs a small conditional command script that edits the save
 * bytes kept in a record store. Key events from the UI thread are latched into bit masks that the
 * game thread polls once per tick.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by pauseGame and consumed by the next drawGame, which turns it into a full redraw by
     * setting every dirty bit.
     */
    boolean resetPending;

    /**
     * Set by the constructor; the many instance.x calls in this class reach the same object
     * through it.
     */
    public static GameCanvas instance = null;

    /**
     * Selects what updateFrame and paint run: 1 is the board (updateInput and drawGame), 2 the
     * MenuScreen held in screen, and 3 the title sequence (updateTitleScreen and drawLoading).
     */
    byte state;

    Random random;

    byte[] characterData;

    /**
     * Pairs of resource name and MIME type: entry i*2 names track i and i*2+1 gives its type, so
     * the six pairs make six players.
     */
    String[] midiResources = 
    {
        "16", "audio/midi",
        "12", "audio/midi",
        "14", "audio/midi",
        "13", "audio/midi",
        "11", "audio/midi",
        "3",  "audio/midi"
    };

    /**
     * One Player per resource pair; an entry stays null when its load failed.
     */
    Player[] players = new Player[midiResources.length / 2];

    /**
     * Index of the track started last, or -1 when none is playing.
     */
    int currentTrack;

    /**
     * Holds every string concatenated. String i is textPool.substring(stringOffsets[i],
     * stringOffsets[i+1]), which is why stringOffsets has stringCount+1 entries.
     */
    String textPool;

    short stringCount;

    int[] stringOffsets;
    /**
     * String ids of the round titles, indexed by saveData[19].
     */
    int[] TEXT_ROUND_NAMES = 
    {
        9, 12, 15, 18, 21, 24, 27
    };
    /**
     * String ids of player names, indexed by saveData[5], saveData[6] or an entry of
     * saveData[11..17]. Ids of 240 and above bypass the saveData[9] shift in getString, while 90
     * is shifted.
     */
    int[] TEXT_PLAYER_NAMES = 
    {
        90, 244, 245, 246, 247, 248, 249, 250
    };
    /**
     * String ids indexed by a saveData value for items of kind 3 in buildItem.
     */
    int[] TEXT_LEVELS = 
    {
        69, 72, 75
    };
    /**
     * String ids indexed by a saveData value that must be 0 or 1, for items of kind 2 in
     * buildItem.
     */
    int[] TEXT_OFF_ON = 
    {
        78, 81
    };
    /**
     * Flat command list in which each block starts with an item id, continues with operator words
     * and ends with -1; runCommands interprets it.
     */
    int[] commandScript;
    Image backgroundImage;
    Image boardImage;
    /**
     * Low nibble of the current node's info word: 0 is a selectable list, 1 a scrolling text page,
     * 2 a fixed text page left with key bit 0x80, 3 a message that ends the board, and 4 a result
     * screen.
     */
    int boardMode;
    /**
     * Id of the node on show, with the top bit set as stored in nodeTable.
     */
    int currentNode;
    int itemCount;
    /**
     * Count of wrapped text rows built for modes 1 and 2; it bounds scrolling at six visible rows.
     */
    int rowCount;
    /**
     * Target of command 7; updateInput opens it when the script returns 1.
     */
    int pendingNode;
    /**
     * Extra back-stack entries to drop after pendingNode opens, set by command B.
     */
    int pendingDelta;
    /**
     * nodeId without its top bit; it indexes cursorHistory and is the value gotoNode pushes on the
     * back stack.
     */
    int nodeIndex;
    int cursor;
    /**
     * Flat node table holding, for each node, its id, an info word, the item words and a closing
     * -1.
     */
    int[] nodeTable;
    /**
     * Last cursor per node index. It has 9 entries, so node indexes must stay below 9.
     */
    int[] cursorHistory;
    /**
     * Back stack of node ids, 13 entries deep.
     */
    int[] stackTable;
    int stackDepth;
    /**
     * In list mode this is the pixel y of the first item; on text pages it is the number of
     * 16-pixel rows scrolled, 0 or negative.
     */
    int scrollY;
    int shownFlag;
    int phase;
    /**
     * Frames drawn since enterLevel; from the second frame on, a text page is drawn over the
     * previous content without a white fill.
     */
    int frameCounter;
    /**
     * itemX through itemLabels are parallel arrays of 50 entries allocated by enterLevel; bit 0x80
     * of itemFlags marks the selected list item.
     */
    short[] itemX;
    short[] itemY;
    short[] itemFlags;
    short[] itemIds;
    String[] itemLabels;
    /**
     * Stays false until the first input-ready tick of a board; drawGame draws nothing while it is
     * false.
     */
    boolean screenReady;
    /**
     * cursorHistory is allocated only on the first enterLevel, so remembered cursors survive later
     * visits to the board.
     */
    boolean initialized;
    boolean boardReady;
    /**
     * Previous node id; gotoNode compares it with the root id to detect arriving at node 2
     * straight from the root.
     */
    int lastNode;
    boolean idle = false;
    int lastRound = 0;
    /**
     * Redraw bits: 0x01 covers the background and soft-key sprites, 0x04 the items. Writers set
     * 0xFFFF to redraw everything.
     */
    int dirtyMask;
    /**
     * Set once a message node (mode 3) has been handled; the next updateInput returns 3.
     */
    boolean exitRequested;
    /**
     * Set when the title sequence should load the board on its next loading step.
     */
    boolean levelPending;
    /**
     * Step of the title sequence, advanced by updateTitleScreen and drawn by drawLoading.
     */
    int screenState;
    /**
     * Four 32×32 rotated copies of title sprite 1, cycled to form the animated backdrop.
     */
    Image[] tileImages;
    Image loadingImage;
    // Sprite transforms used for the four animated background tiles
    int[] tileTransforms = 
    {
        0, 5, 3, 6
    };
    /**
     * The page refs returned by addPage pack the page's first animation (low 16 bits) and first
     * sprite (high 16 bits). The bank refs are the first palette-row index of the bank.
     */
    int titlePageRef;
    int titlePaletteRef;
    int menuPageRef;
    int menuPaletteRef;
    /**
     * Set by setSize: the number of instance slots, and the size of the pixel buffer used to draw
     * sprites that are still packed.
     */
    int capacity;
    int scratchSize;
    /**
     * Number of live instances; slotIndex[0..liveCount) holds their ids.
     */
    int liveCount;
    /**
     * Permutation of slot ids whose first liveCount entries are in use; slotBack maps an id back
     * to its position in it.
     */
    int[] slotIndex;
    int[] slotBack;
    /**
     * Draw order, rebuilt on each drawInstances call and sorted by depth.
     */
    int[] sortedOrder;
    int[] slotX;
    int[] slotY;
    int[] slotZ;
    /**
     * Per-slot bits: 2 visible, 0x10000 animating, 0x20000 finished or looping, 0x10000000 label,
     * 0x20000000 tinted palette, 0x40000000 single sprite, and 0x80000000 hidden by
     * setLabelsHidden.
     */
    int[] slotFlags;
    short[] slotAnimation;
    short[] slotFrame;
    /**
     * slotTimer grows by slotSpeed on each animation step. Frame durations are stored shifted left
     * by 8, so a speed of 256 counts one tick per step.
     */
    short[] slotTimer;
    short[] slotSpeed;
    /**
     * Palette row an instance draws with; slotPaletteBackup keeps the original while tintInstance
     * has swapped in a tinted copy.
     */
    int[][] slotPalette;
    int[][] slotPaletteBackup;
    int[] scratchBuffer;
    /**
     * Label records number 64 and are shared by all label instances; slotLabel maps an instance to
     * its record.
     */
    String[] labelText;
    short[] labelAttr;
    int[] labelFont;
    int freeLabelTop;
    /**
     * Stack of unused label record indexes, with freeLabelTop as its top.
     */
    short[] freeLabels;
    short[] labelWidth;
    short[] labelHeight;
    short[] labelSpacing;
    short[] labelLineSpacing;
    short[] slotLabel;
    byte[] labelAnchor;
    Image[] labelImages;
    /**
     * Resource names of sprite pages registered by addPage, at most 4, consumed and then cleared
     * by buildFrames.
     */
    String[] pageNames;
    int pageCount;
    /**
     * animTotal, frameTotal and spriteTotal are running totals across registered pages;
     * buildFrames sizes its arrays from them.
     */
    int animTotal;
    int frameTotal;
    int spriteTotal;
    /**
     * Banks registered by addBank, at most 4; bankOffset advances by 16 palette rows per bank.
     */
    int[] bankOffsets;
    String[] bankNames;
    int bankCount;
    int bankOffset;
    /**
     * ARGB palette rows, with 16 rows reserved per bank.
     */
    int[][] paletteRows;
    /**
     * Bit 1 marks a looping animation.
     */
    int[] animFlags;
    /**
     * animFirst and animLast hold absolute frame indexes into the frame arrays.
     */
    short[] animLast;
    short[] animFirst;
    /**
     * Ticks per frame shifted left by 8, so they compare directly against slotTimer.
     */
    short[] frameDuration;
    short[][] frameOffset;
    short[] frameSprite;
    /**
     * First sprite index of each page, up to 4 pages.
     */
    short[] pageStart;
    short[] spriteWidth;
    short[] spriteHeight;
    short[] spriteOffsetX;
    short[] spriteOffsetY;
    short[][] spriteData;
    /**
     * Bits per pixel of the packed data (2 or 4), or 0 once decodeSprite has turned the sprite
     * into the image in spriteRgb.
     */
    byte[] spriteMode;
    Image[] spriteRgb;

    CTmidlet midlet;

    Display display;

    /**
     * Read by paint on the UI thread and by the loop on the game thread, hence volatile.
     */
    volatile boolean stopped;

    volatile boolean repaintRequested;

    /**
     * Pending vibration length, issued and cleared by the next run tick.
     */
    int vibrateMs;
    
    MenuScreen screen;

    /**
     * startWait sets waiting with the deadline waitUntil and drops inputReady; run raises
     * inputReady again once the deadline has passed.
     */
    boolean waiting;

    long waitUntil;

    boolean inputReady;

    /**
     * Ticks counted by run; the title sequence uses it for timing and animation.
     */
    int frameTick;

    /**
     * Start of the next 66 ms slot; run yields until this time is reached.
     */
    long nextFrameTime;

    /**
     * End time of the previous tick; a gap of more than 700 ms triggers pauseGame.
     */
    long lastTickTime;

    int counter = 0;

    /**
     * Entry [0] holds held keys, [1] keys pressed since the last poll and [2] keys released since
     * the last poll. A release through setKey also touches [3] and [4].
     */
    int[] keyStates = new int[5];

    /**
     * pressedKeys and justPressedKeys are snapshots taken once per tick by pollInput.
     */
    int pressedKeys;

    int justPressedKeys;

    /**
     * 36 save bytes. saveRecord writes only the first 32, so bytes 32 to 35 live for one session
     * and loadSave zeroes them.
     */
    byte[] saveData = new byte[32 + 4];

    /**
     * Builds every player up front and marks nothing as playing.
     */
    public void loadAllPlayers() 
    {
        for (int index = 0; index < players.length; index++) 
        {
            loadPlayer(index);
        }
        currentTrack = -1;
    }

    /**
     * A negative index is ignored. Any failure is swallowed, leaving players[index] as it was.
     */
    void loadPlayer(int index) 
    {
        try 
        {
            if (index >= 0) 
            {
                InputStream resourceAsStream = getClass().getResourceAsStream(midiResources[index * 2]);
                players[index] = Manager.createPlayer(resourceAsStream, midiResources[index * 2 + 1]);
                players[index].realize();
            }
        }
        catch (Exception e) 
        {
            // Do Nothing
        }
    }

    /**
     * A closed Player cannot be started again, so the closed track is rebuilt at once; this keeps
     * players[currentTrack] usable for the next playTrack.
     */
    public void stopCurrentTrack() 
    {
        try 
        {
            if (currentTrack != -1) 
            {
                if (players[currentTrack] != null) 
                {
                    players[currentTrack].close();
                }
                loadPlayer(currentTrack);
            }
            currentTrack = -1;
        }
        catch (Exception e) 
        {
            // Do Nothing
        }
    }

    public void onEvent(int param) 
    {
    }

    /**
     * Does nothing unless saveData[7] is nonzero. Asking for the track already playing skips the
     * stop, so start() resumes the same player.
     */
    public void playTrack(int trackIndex) 
    {
        if (instance.saveData[7] != 0 && trackIndex >= 0) 
        {
            if (trackIndex != currentTrack) 
            {
                stopCurrentTrack();
            }
            // Cleared before starting so that it stays -1 if start throws.
            currentTrack = -1;
            try 
            {
                if (players[trackIndex] == null) 
                {
                    loadPlayer(trackIndex);
                }
                players[trackIndex].start();
                currentTrack = trackIndex;
            }
            catch (Exception e) 
            {
                // Do Nothing
            }
        }
    }

    /**
     * Returns the resource positioned skipOffset bytes in, or null when opening fails.
     */
    public DataInputStream openStream(String resName, int skipOffset) 
    {
        try 
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resName));
            skipStream(stream, skipOffset);
            return stream;
        }
        catch (Exception e) 
        {
        }
        return null;
    }

    /**
     * Ignores zero and negative counts and swallows read errors.
     */
    public void skipStream(DataInputStream stream, int bytes) 
    {
        try 
        {
            if (bytes > 0) 
            {
                stream.skipBytes(bytes);
            }
        }
        catch (Exception e) 
        {
        }
    }

    public void closeStream(DataInputStream stream) 
    {
        try 
        {
            stream.close();
        }
        catch (Exception e) 
        {
        }
    }

    /**
     * readShort, readByte and readInt return -1 on failure, which cannot be told apart from a
     * stored -1.
     */
    public short readShort(DataInputStream stream) 
    {
        try 
        {
            return stream.readShort();
        }
        catch (Exception e) 
        {
            return -1;
        }
    }

    public byte readByte(DataInputStream stream) 
    {
        try 
        {
            return stream.readByte();
        }
        catch (Exception e) 
        {
            return -1;
        }
    }

    public int readInt(DataInputStream stream) 
    {
        try 
        {
            return stream.readInt();
        }
        catch (Exception e) 
        {
            return -1;
        }
    }

    public void readBytes(DataInputStream stream, byte[] out) 
    {
        try 
        {
            stream.readFully(out);
        }
        catch (Exception e) 
        {
        }
    }

    /**
     * Reads the whole block in one call and decodes big-endian pairs, the same order as
     * DataInputStream.readShort; bytes 0x12, 0x34 give 0x1234.
     */
    public void readShorts(DataInputStream stream, short[] out) 
    {
        byte[] buffer = new byte[out.length * 2];
        readBytes(stream, buffer);
        for (int index = 0; index < out.length; index++) 
        {
            out[index] = (short) (((buffer[index * 2] & 0xFF) << 8) | ((buffer[index * 2 + 1] & 0xFF)));
        }
        buffer = null;
    }

    /**
     * Same as readShorts with four big-endian bytes per value.
     */
    public void readInts(DataInputStream stream, int[] out) 
    {
        byte[] buffer = new byte[out.length * 4];
        readBytes(stream, buffer);
        for (int index = 0; index < out.length; index++) 
        {
            out[index] = ((buffer[index * 4] & 0xFF) << 24)
                | ((buffer[index * 4 + 1] & 0xFF) << 16)
                | ((buffer[index * 4 + 2] & 0xFF) << 8)
                | ((buffer[index * 4 + 3] & 0xFF));
        }
        buffer = null;
    }

    /**
     * Uses the directory that starts 3744 bytes into resource "15". Entry index is a short giving
     * the distance from the entry's own start to its data: for index 3 with value 40 the read
     * happens at 6 + 40 = 46 bytes past the directory. typeFlag 2 reads an int, 1 a short, and any
     * other value returns -1.
     */
    public int readSetting(int index, int typeFlag) 
    {
        int value = -1;
        DataInputStream stream = openStream("15", 3744);
        skipStream(stream, index * 2);
        skipStream(stream, readShort(stream) - 2);
        if (typeFlag == 2) 
        {
            value = readInt(stream);
        }
        if (typeFlag == 1) 
        {
            value = readShort(stream);
        }
        closeStream(stream);
        return value;
    }

    /**
     * Data starts 2 bytes after the point readSetting reads, so it follows the element count
     * stored there; the index 3 example above reads from byte 48.
     */
    public void loadBytes(byte[] out, int index) 
    {
        DataInputStream stream = openStream("15", 3744);
        skipStream(stream, index * 2);
        skipStream(stream, readShort(stream));
        readBytes(stream, out);
        closeStream(stream);
    }

    public void loadInts(int[] out, int index) 
    {
        DataInputStream stream = openStream("15", 3744);
        skipStream(stream, index * 2);
        skipStream(stream, readShort(stream));
        readInts(stream, out);
        closeStream(stream);
    }

    /**
     * Starts 4 bytes past readSetting's read point, then fills each row in turn; every row must
     * already be allocated.
     */
    public void loadByteRows(byte[][] out, int index) 
    {
        DataInputStream stream = openStream("15", 3744);
        skipStream(stream, index * 2);
        skipStream(stream, readShort(stream) + 2);
        for (int row = 0; row < out.length; row++) 
        {
            readBytes(stream, out[row]);
        }
        closeStream(stream);
    }

    /**
     * Returns null when the image cannot be created.
     */
    Image loadImage(String resName) 
    {
        try 
        {
            return Image.createImage(resName);
        }
        catch (Exception e) 
        {
            return null;
        }
    }

    /**
     * Format: a short count, then for each string a short length that counts one trailing byte,
     * the bytes, and that trailing byte, which is read and dropped. Offsets accumulate byte
     * counts: lengths 6 and 4 store strings of 5 and 3 bytes at offsets 0 and 5, with 8 as the end
     * entry.
     */
    void loadStringTable(String resName, int offset) 
    {
        DataInputStream stream = openStream(resName, offset);
        stringCount = readShort(stream);
        stringOffsets = new int[stringCount + 1];
        textPool = "";
        int index = 0;
        int offsetAccum = 0;
        while (index < stringCount) 
        {
            short byteLength = (short) (readShort(stream) - 1);
            byte[] rawBytes = new byte[byteLength];
            readBytes(stream, rawBytes);
            readByte(stream);
            textPool = new StringBuffer().append(textPool).append(new String(rawBytes)).toString();
            stringOffsets[index] = offsetAccum;
            offsetAccum += byteLength;
            index++;
        }
        stringOffsets[index] = offsetAccum;
        closeStream(stream);
    }

    /**
     * Ids below 240 are shifted by saveData[9] before lookup, so with saveData[9] = 1 id 9 reads
     * string 10, while id 244 is used as given. The shifted id must stay below stringCount.
     */
    String getString(int id) 
    {
        if (id < 240)
        {
            id += instance.saveData[9];
        }
        return textPool.substring(stringOffsets[id], stringOffsets[id + 1]);
    }

    /**
     * Reads record 1 of store "S" into out. Returns false when the store has no record or on any
     * failure.
     */
    boolean loadRecord(byte[] out) 
    {
        boolean success = false;
        try 
        {
            RecordStore store = RecordStore.openRecordStore("S", true);
            if (store.getNumRecords() == 0) 
            {
                store.closeRecordStore();
                return false;
            }
            store.getRecord(1, out, 0);
            store.closeRecordStore();
            success = true;
        }
        catch (Exception e) 
        {
        }
        return success;
    }

    /**
     * Keeps a single record, adding it on the first save and overwriting record 1 afterwards; only
     * length bytes are written.
     */
    void saveRecord(byte[] data, int length) 
    {
        try 
        {
            RecordStore store = RecordStore.openRecordStore("S", true);
            if (store.getNumRecords() == 0) 
            {
                store.addRecord(data, 0, length);
            }
            else 
            {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) 
        {
        }
    }

    /**
     * Each table's directory entry begins with its element count (read by readSetting), followed
     * by the ints (read by loadInts).
     */
    void loadTables() 
    {
        nodeTable = new int[readSetting(3, 1)];
        loadInts(nodeTable, 3);
        commandScript = new int[readSetting(4, 1)];
        loadInts(commandScript, 4);
    }

    /**
     * boardImage is null if loading fails, but boardReady is set either way.
     */
    void loadBoardImage() 
    {
        boardImage = instance.loadImage("/4");
        boardReady = true;
    }

    /**
     * Registers board page "5" and bank "8" (data 448 bytes in) as the first page and bank after a
     * reset, so their sprite and palette-row indexes start at 0.
     */
    void loadLayout() 
    {
        instance.menuPageRef = instance.addPage("5");
        instance.menuPaletteRef = instance.addBank("8", 448);
    }

    /**
     * Must run after every addPage and addBank call, because both loaders size arrays from the
     * registries and then clear them.
     */
    void buildTiles() 
    {
        instance.loadBanks();
        instance.buildFrames();
    }

    void onEnter() 
    {
    }

    /**
     * Prepares the board by rebuilding sprite data, tables and item arrays, then picks the first
     * node from the save bytes. saveData[33] == 3 marks a return from a round; saveData[32] then
     * decides how the round counter saveData[19] moves, and the result is persisted.
     */
    void enterLevel() 
    {
        dirtyMask = 0;
        frameCounter = 0;
        exitRequested = false;
        // setSize(0, 0) drops the instance and scratch arrays before loading. The later setSize(0,
        // 1225) leaves no instance slots and a 1225-int scratch buffer, so every packed sprite
        // drawn on the board must unpack into 1225 ints (for example 35×35).
        instance.setSize(0, 0);
        instance.resetLevelData();
        loadLayout();
        buildTiles();
        onEnter();
        instance.setSize(0, 1225);
        itemX = new short[50];
        itemY = new short[50];
        itemFlags = new short[50];
        itemIds = new short[50];
        itemLabels = new String[50];
        rowCount = 0;
        itemCount = 0;
        stackTable = new int[13];
        stackDepth = 0;
        if (!initialized) 
        {
            cursorHistory = new int[9];
        }
        loadTables();
        loadBoardImage();
        initialized = true;
        screenReady = false;
        System.gc();
        // Integer.MIN_VALUE is the root node id 0x80000000 and also means that no other start node
        // was chosen.
        int nextNode = Integer.MIN_VALUE;
        stackDepth = 0;
        if (instance.saveData[10] == 0) 
        {
            // While saveData[10] is zero the board opens node 8, where gotoNode preselects entry
            // saveData[9].
            nextNode = 0x80000008;
        }
        if (instance.saveData[33] == 3)
        {
            if (instance.saveData[32] == 2)
            {
                lastRound = 0;
                instance.saveData[33] = 0;
            }
            else
            {
                // Round results go to node 7. With saveData[32] zero, lastRound records the
                // finished round and saveData[19] advances up to 6, with the next opponent taken
                // from the shuffled list: round 2 becomes 3 and saveData[6] = saveData[14].
                // saveData[22] becomes 1, or 0 once round 6 was reached; for other saveData[32]
                // values it is 0 only when the round is 0.
                nextNode = 0x80000007;
                if (instance.saveData[32] == 0)
                {
                    lastRound = instance.saveData[19];
                    if (instance.saveData[19] < 6)
                    {
                        instance.saveData[19]++;
                        instance.saveData[6] = instance.saveData[11 + instance.saveData[19]];
                        instance.saveData[22] = 1;
                    }
                    else
                    {
                        instance.saveData[22] = 0;
                    }
                }
                else
                {
                    if (instance.saveData[19] == 0)
                    {
                        instance.saveData[22] = 0;
                    }
                    else
                    {
                        instance.saveData[22] = 1;
                    }
                }
                // Only the first 32 bytes are written, so saveData[33] and the other session bytes
                // stay out of the record.
                saveRecord(saveData, 32);
            }
        }
        else
        {
            instance.saveData[33] = 0;
        }
        lastNode = 0;
        // The root opens with mode 0, which empties the back stack. Any other start node opens
        // with mode 1, pushing the current nodeIndex; on the first visit that is 0, so going back
        // from node 8 reaches the root 0x80000000.
        if (nextNode == Integer.MIN_VALUE)
        {
            gotoNode(Integer.MIN_VALUE, 0);
        }
        else
        {
            gotoNode(nextNode, 1);
        }
        shownFlag = 0;
        phase = 0;
    }

    /**
     * Frees board data and stops music. When the application is stopping it returns early and
     * leaves the arrays in place.
     */
    void leaveLevel() 
    {
        phase = 2;
        screenReady = false;
        boardImage = null;
        backgroundImage = null;
        instance.stopCurrentTrack();
        if (instance.stopped) 
        {
            return;
        }
        clearItems();
        itemIds = null;
        itemFlags = null;
        itemY = null;
        itemX = null;
        itemLabels = null;
        stackTable = null;
        nodeTable = null;
        commandScript = null;
        instance.setSize(0, 0);
        instance.resetLevelData();
        System.gc();
    }

    /**
     * Redraws only the parts whose dirty bit is set, clearing each bit as it is handled, then
     * counts the frame.
     */
    void drawGame(Graphics g) 
    {
        if (resetPending) 
        {
            dirtyMask = 0xFFFF;
            resetPending = false;
        }
        if (!screenReady) 
        {
            return;
        }
        // Soft-key sprites: the left one is sprite 0 and the right one sprite 1, or sprite 2 at
        // the root or on a result screen; message screens show neither. Both corners are placed
        // using sprite 0's size.
        int leftSprite = 0;
        int rightSprite = 1;
        if (stackDepth == 0 || boardMode == 4) 
        {
            rightSprite = 2;
        }
        if (boardMode == 3) 
        {
            leftSprite = -1;
            rightSprite = -1;
        }
        if ((dirtyMask & 0x01) == 0x01) 
        {
            dirtyMask &= ~0x01;
            // From the second frame of a text page, the board image is drawn without the white
            // fill first.
            if (boardMode == 1 && frameCounter >= 1) 
            {
                g.drawImage(boardImage, 0, 0, 0);
                shownFlag = 1;
            }
            else 
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 204);
                g.drawImage(boardImage, 0, 0, 0);
            }
            if (leftSprite >= 0) 
            {
                instance.drawSpriteRegion(g, 0, 204 - instance.getSpriteHeight(0), leftSprite, 0, instance.getPaletteRow(instance.menuPaletteRef, 1));
            }
            if (rightSprite >= 0) 
            {
                instance.drawSpriteRegion(g, 176 - instance.getSpriteWidth(0), 204 - instance.getSpriteHeight(0), rightSprite, 0, instance.getPaletteRow(instance.menuPaletteRef, 1));
            }
        }
        if ((dirtyMask & 0x04) == 0x04) 
        {
            dirtyMask &= ~0x04;
            drawItems(g);
        }
        // Arrow sprites 245 and 246 mark rows above or below. Six rows fit, so with 10 rows
        // scrollY runs from 0 to -4 and the down arrow disappears at -4.
        if (boardMode == 1) 
        {
            // Scroll arrows
            if (scrollY < 0) 
            {
                instance.drawSpriteRegion(g, 72, 187, 245, 0, instance.getPaletteRow(instance.menuPaletteRef, 1));
            }
            if (scrollY > -(rowCount - 6)) 
            {
                instance.drawSpriteRegion(g, 91, 187, 246, 0, instance.getPaletteRow(instance.menuPaletteRef, 1));
            }
        }
        onUpdate();
        frameCounter++;
    }

    /**
     * Returns 0 to stay, 1 to quit the application and 3 to leave the board for the menu screen;
     * exitRequested takes precedence over everything else.
     */
    byte updateInput() 
    {
        if (exitRequested) 
        {
            screenReady = false;
            return 3;
        }
        if (!instance.inputReady) 
        {
            return 0;
        }
        // The first input-ready tick only marks the board drawable and starts track 5 unless the
        // node is a message, so that tick's keys are ignored.
        if (!screenReady) 
        {
            screenReady = true;
            if (boardMode != 3) 
            {
                instance.playTrack(5);
            }
            return 0;
        }
        // Key masks follow setKey: 0xA is bits 2 and 8, 0x5 bits 1 and 4, 0x90 bits 16 and 128,
        // and 0x100 bit 256. On mode-2 pages bit 0x80 goes back one node.
        if (boardMode == 2 && (instance.justPressedKeys & 0x80) != 0) 
        {
            gotoNode(0, 2);
            return 0;
        }
        if (boardMode == 1) 
        {
            // Text pages scroll one row per press within 0 to -(rowCount-6); bits 16 or 128 go
            // back one node.
            if ((instance.justPressedKeys & 0xA) != 0 && scrollY > -(rowCount - 6)) 
            {
                scrollY--;
                dirtyMask |= 0xFFFF;
            }
            if ((instance.justPressedKeys & 0x5) != 0 && scrollY < 0) 
            {
                scrollY++;
                dirtyMask |= 0xFFFF;
            }
            if ((instance.justPressedKeys & 0x90) != 0) 
            {
                gotoNode(0, 2);
                return 0;
            }
        }
        if (boardMode == 0) 
        {
            // The cursor wraps: moving down from the last item goes to 0, and moving up from 0
            // goes to itemCount-1. Each move clears the old highlight and sets the new one.
            if ((instance.justPressedKeys & 0xA) != 0) 
            {
                setItemFlag((byte) 0, cursor);
                cursor++;
                if (cursor >= itemCount) 
                {
                    cursor = 0;
                }
                setItemFlag((byte) 1, cursor);
            }
            if ((instance.justPressedKeys & 0x5) != 0) 
            {
                setItemFlag((byte) 0, cursor);
                cursor--;
                if (cursor < 0) 
                {
                    cursor = itemCount - 1;
                }
                setItemFlag((byte) 1, cursor);
            }
            if ((instance.justPressedKeys & 0x90) != 0) 
            {
                // Runs the block for the selected item's id. A block can set saveData[35] to 1
                // through command 8 to request a new draw of opponents, which is handled right
                // after.
                byte result = runCommands(itemIds[cursor], commandScript);
                if (instance.saveData[35] == 1)
                {
                    instance.saveData[35] = 0;
                    if (instance.saveData[33] == 3) 
                    {
                        // Shuffle the values 1..7 into slots 11..17
                        for (int k = 0; k < 7; k++)
                        {
                            instance.saveData[11 + k] = 0;
                        }
                        for (int k = 0; k < 7; k++) 
                        {
                            // Rejection sampling: values 1..7 are drawn until one not already in
                            // slots 11..11+k-1 appears. Every slot therefore gets a distinct
                            // value, and the loop ends once all seven are placed.
                            while (instance.saveData[11 + k] == 0)
                            {
                                boolean rejected = false;
                                byte newValue = (byte) ((random.nextInt() & 0xFF) % 7 + 1);
                                for (int l = 0; l < k; l++)
                                {
                                    if (instance.saveData[11 + l] == newValue)
                                    {
                                        rejected = true;
                                    }
                                }
                                if (!rejected)
                                {
                                    instance.saveData[11 + k] = newValue;
                                }
                            }
                        }
                        instance.saveData[6] = instance.saveData[11];
                    }
                    else 
                    {
                        // Outside that case a single value 1..7 is drawn straight into
                        // saveData[6].
                        byte newValue = (byte) ((random.nextInt() & 0xFF) % 7);
                        instance.saveData[6] = (byte) (newValue + 1);
                    }
                }
                if (result == 1) 
                {
                    // Result 1 opens pendingNode and pushes the current node, then removes
                    // pendingDelta more entries, clamped at 0: depth 2 becomes 3 after the push
                    // and 1 after a delta of 2.
                    gotoNode(pendingNode, 1);
                    if (pendingDelta != 0) 
                    {
                        stackDepth -= pendingDelta;
                        if (stackDepth < 0) 
                        {
                            stackDepth = 0;
                        }
                        pendingDelta = 0;
                    }
                    return 0;
                }
            }
        }
        else if (boardMode == 3) 
        {
            // Message mode blocks input for 1500 ms and flags the exit, which the next call
            // reports as 3.
            instance.startWait(1500);
            exitRequested = true;
            return 0;
        }
        else if (boardMode == 4) 
        {
            // On a result screen, bits 16 or 128 continue: they go to the root after round 6 or
            // when saveData[32] is nonzero, and to node 5 otherwise. Bit 256 always returns to the
            // root.
            if ((instance.justPressedKeys & 0x90) != 0) 
            {
                if (instance.saveData[32] == 0)
                {
                    if (lastRound == 6)
                    {
                        gotoNode(Integer.MIN_VALUE, 0);
                    }
                    else
                    {
                        gotoNode(0x80000005, 0);
                    }
                }
                else
                {
                    gotoNode(Integer.MIN_VALUE, 0);
                }
                return 0;
            }
            if ((instance.justPressedKeys & 0x100) != 0) 
            {
                gotoNode(Integer.MIN_VALUE, 0);
                return 0;
            }
        }
        // Outside message and result modes, bit 256 quits at the root or while saveData[10] is
        // zero; otherwise it goes back one node.
        if (boardMode != 3 && boardMode != 4 && (instance.justPressedKeys & 0x100) != 0) 
        {
            if (instance.saveData[10] == 0) 
            {
                return 1;
            }
            if (stackDepth == 0) 
            {
                return 1;
            }
            gotoNode(0, 2);
        }
        return 0;
    }

    /**
     * mode 0 empties the back stack, 1 pushes the current node and remembers its cursor, and 2
     * pops a node and ignores nodeId. The id must be present in nodeTable; a missing id makes the
     * info-word read fail with an index exception.
     */
    void gotoNode(int nodeId, int mode) 
    {
        int info;
        int row;
        clearItems();
        rowCount = 0;
        switch (mode) 
        {
            case 0:
                stackDepth = 0;
                break;
            case 1:
                cursorHistory[nodeIndex] = cursor;
                stackTable[stackDepth++] = nodeIndex | 0x80000000;
                break;
            case 2:
                cursorHistory[nodeIndex] = cursor;
                nodeId = stackTable[--stackDepth];
                break;
            default:
                break;
        }
        int index = 0;
        while (index < nodeTable.length && nodeTable[index++] != nodeId);
        info = nodeTable[index++];
        boardMode = (info & 0x0000000F) >> 0;
        currentNode = nodeId;
        // Item words run until -1, and each keeps its low 12 bits as the id runCommands looks up.
        // On text pages buildItem can add several rows and moves itemCount itself.
        while ((row = nodeTable[index++]) != -1) 
        {
            itemIds[itemCount] = (short) (row & 0x00000FFF);
            buildItem(itemCount, row);
            itemCount++;
        }
        // Updated only after modes 1 and 2 have pushed or stored the previous value.
        nodeIndex = nodeId & 0x7FFFFFFF;
        setItemFlag((byte) 0, -1);
        if (boardMode == 0) 
        {
            // Centres the list in a 112-pixel band that starts at 74: 4 items give (112-80)/2+74 =
            // 90, placing rows at 90, 110, 130 and 150.
            scrollY = (112 - 20 * itemCount) / 2 + 68 + 6;
            for (int k = 0; k < itemCount; k++) 
            {
                itemY[k] = (short) (20 * k);
            }
            // Info bits 4-7 pick the starting cursor: 15 restores the remembered one, 14 reads
            // saveData at the index in bits 8-11, and any other value is used as the cursor
            // itself.
            if ((info & 0x000000F0) >> 4 == 15) 
            {
                cursor = cursorHistory[nodeIndex];
            }
            else if ((info & 0x000000F0) >> 4 == 14) 
            {
                cursor = instance.saveData[(info & 0x00000F00) >> 8];
            }
            else 
            {
                cursor = (info & 0x000000F0) >> 4;
            }
            // Two cases override it: entering node 2 straight from the root selects item 3, and
            // node 8 selects saveData[9].
            if (lastNode == Integer.MIN_VALUE && nodeId == 0x80000002)
            {
                cursor = 3;
            }
            if (nodeId == 0x80000008)
            {
                cursor = instance.saveData[9];
            }
            setItemFlag((byte)1, cursor);
        }
        if (boardMode == 1)
        {
            scrollY = 0;
        }
        dirtyMask |= 0xFFFF;
        lastNode = nodeId;
        if (boardMode == 0 && nodeId == Integer.MIN_VALUE)
        {
            // Showing the root list clears saveData[33], so a later enterLevel does not treat it
            // as a return from a round.
            instance.saveData[33] = 0;
        }
    }

    /**
     * Clears labels and flags from the end; ids and positions are simply overwritten later.
     */
    void clearItems() 
    {
        while (itemCount > 0) 
        {
            itemCount--;
            itemFlags[itemCount] = 0;
            itemLabels[itemCount] = null;
        }
    }

    /**
     * Item word bits: 0-11 id, 12-22 text id, 23-28 saveData index, 29-31 kind. In list modes,
     * kind 1 appends the saved number, kind 2 an off/on text and kind 3 a level text. Word
     * 0x2080A005 is item 5 showing string 10, a space and saveData[1].
     */
    void buildItem(int index, int data) 
    {
        int textId = (data & 0x007FF000) >> 12;
        int propId = (data & 0x1F800000) >> 23;
        if (boardMode != 1 && boardMode != 2) 
        {
            switch (data & 0xE0000000) 
            {
                case 0x20000000:
                    itemLabels[index] = new StringBuffer().append(instance.getString(textId)).append(" ").append(instance.saveData[propId]).toString();
                    break;
                case 0x40000000:
                    itemLabels[index] = new StringBuffer().append(instance.getString(textId)).append(" ").append(instance.getString(TEXT_OFF_ON[instance.saveData[propId]])).toString();
                    break;
                case 0x60000000:
                    itemLabels[index] = new StringBuffer().append(instance.getString(textId)).append(" ").append(instance.getString(TEXT_LEVELS[instance.saveData[propId]])).toString();
                    break;
                default:
                    itemLabels[index] = instance.getString(textId);
                    break;
            }
            // Centres the label within the 176-pixel width using the board font.
            itemX[index] = (short) ((176 - instance.measureText(itemLabels[index], 1, 0, 3)) / 2 + 0);
        }
        else 
        {
            // Word-wrap the text into several rows
            int index2 = itemCount;
            String text = instance.getString(textId);
            boolean current = false;
            boolean finished = false;
            boolean newLine = false;
            boolean done = false;
            char ch;
            String chunk = "";
            String line = "";
            int lineXPos = 1;
            int nextXPos = 1;
            // Rows start at y 92 and go 16 pixels apart, continuing after the rows already built
            // for this node.
            int baseY = index2 * 16 + 92;
            // Each pass adds one character to chunk. A space, tab, newline or the last character
            // sets current, which tries to append chunk to line. The final character is added to
            // chunk before the end is handled; text must not be empty.
            for (int charIndex = 0; done == false; charIndex++) 
            {
                ch = text.charAt(charIndex);
                switch (ch) 
                {
                    case '\t':
                        current = true;
                        // A tab indents the line being built to x 21; a wrap or newline sets the
                        // following lines back to x 1.
                        nextXPos = 21;
                        lineXPos = 21;
                        break;
                    case '\n':
                        finished = true;
                        current = true;
                        nextXPos = 1;
                        break;
                    case ' ':
                        current = true;
                        break;
                    // The middle dot is stored as '#'.
                    case '\u00b7':
                        chunk = new StringBuffer().append(chunk).append('#').toString();
                        break;
                    default:
                        chunk = new StringBuffer().append(chunk).append(ch).toString();
                        break;
                }
                if (charIndex == text.length() - 1) 
                {
                    finished = true;
                    current = true;
                    done = true;
                }
                // Settles the pending flags. If line plus chunk measures under 171 pixels it is
                // kept; otherwise line is emitted as it was and the chunk is retried on a fresh
                // line. This relies on every single word fitting within 171 pixels.
                while (current || finished || newLine) 
                {
                    if (current) 
                    {
                        String newLineText = line;
                        if (line.length() == 0)
                        {
                            line = chunk;
                        }
                        else 
                        {
                            line = new StringBuffer().append(line).append(" ").append(chunk).toString();
                        }
                        if (instance.measureText(line, 1, 0, 3) < 171) 
                        {
                            chunk = "";
                            current = false;
                            if (done) 
                            {
                                finished = true;
                            }
                        }
                        else 
                        {
                            line = newLineText;
                            newLine = true;
                            nextXPos = 1;
                        }
                    }
                    // Each emitted row takes the next item index. A wrap clears newLine but keeps
                    // finished, so a pending newline or end still closes the following row.
                    if (finished || newLine) 
                    {
                        itemLabels[index2] = line;
                        itemX[index2] = (short) lineXPos;
                        itemY[index2] = (short) baseY;
                        baseY += 16;
                        index2++;
                        line = "";
                        rowCount++;
                        if (newLine) 
                        {
                            newLine = false;
                        }
                        else 
                        {
                            finished = false;
                        }
                        lineXPos = nextXPos;
                    }
                }
            }
            // Left one short because gotoNode increments itemCount after buildItem: two rows added
            // from itemCount 3 bring index2 to 5, stored here as 4 and raised to 5 by the caller.
            itemCount = index2 - 1;
        }
    }

    /**
     * Finds the first word equal to nodeId and executes words from there until -1, returning 6 if
     * none matches. The top nibble is the operator, bits 8-15 a saveData index and bits 0-7 a
     * value; 0x80000701 sets saveData[7] to 1 and saves. The result is 0, 5 (command 9) or 1
     * (command 7), and command 4 returns at once.
     */
    byte runCommands(int nodeId, int[] commandData) 
    {
        int flagDepth = 0;
        boolean[] flagStack = new boolean[10];
        for (int index = 0; index < 10; index++) 
        {
            flagStack[index] = true;
        }
        boolean currentFlag = true;
        int result = 0;
        for (int commandIndex = 0; commandIndex < commandData.length; commandIndex++) 
        {
            if (commandData[commandIndex] == nodeId) 
            {
                for (; commandData[commandIndex] != -1; commandIndex++) 
                {
                    int targetNode = commandData[commandIndex] & 0x0FFFFFFF;
                    int propId = (commandData[commandIndex] & 0x0000FF00) >> 8;
                    byte value = (byte) (commandData[commandIndex] & 0x000000FF);
                    int operator = commandData[commandIndex] & 0xF0000000;
                    // Conditional block handling: if / else / end
                    switch (operator) 
                    {
                        // If pushes the enclosing flag and tests saveData[prop] == value only when
                        // that flag is true. Else flips the flag only when the enclosing block is
                        // live, and end pops it. Ifs nested in a false block stay false, up to 10
                        // levels deep.
                        case 0x10000000:
                            flagStack[flagDepth++] = currentFlag;
                            if (currentFlag) 
                            {
                                currentFlag = instance.saveData[propId] == value;
                            }
                            break;
                        case 0x20000000:
                            if (flagStack[flagDepth - 1]) 
                            {
                                currentFlag = !currentFlag;
                            }
                            break;
                        case 0x30000000:
                            flagDepth--;
                            currentFlag = flagStack[flagDepth];
                            break;
                        default:
                            break;
                    }
                    if (currentFlag) 
                    {
                        switch (operator) 
                        {
                            case 0x80000000:
                                instance.saveData[propId] = value;
                                saveRecord(saveData, 32);
                                break;
                            case 0x90000000:
                                result = 5;
                                break;
                            case 0xA0000000:
                                // Relabels the selected item, taking the text id from bits 0-10 of
                                // the word.
                                buildItem(cursor, targetNode << 12);
                                dirtyMask |= 0xFFFF;
                                break;
                            case 0xB0000000:
                                pendingDelta = targetNode;
                                break;
                            case 0xC0000000:
                                instance.playTrack(5);
                                break;
                            case 0xD0000000:
                                instance.stopCurrentTrack();
                                break;
                            case 0xE0000000:
                                // Vibrates only while saveData[7] is zero; requestVibrate also
                                // requires saveData[8].
                                if (instance.saveData[7] == 0)
                                {
                                    instance.requestVibrate(333);
                                }
                                break;
                            case 0xF0000000:
                                gotoNode(0, 2);
                                break;
                            case 0x40000000:
                                return (byte) result;
                            case 0x50000000:
                                instance.saveData[propId] = instance.saveData[value];
                                break;
                            case 0x70000000:
                                result = 1;
                                // The target node index comes from bits 8-15, with the top bit
                                // added to form the node id.
                                pendingNode = propId | 0x80000000;
                                break;
                            default:
                                break;
                        }
                    }
                }
                return (byte) result;
            }
        }
        return 6;
    }

    void setItemFlag(byte flag, int itemIndex) 
    {
        // An index of -1 applies the flag to every item.
        if (itemIndex == -1) 
        {
            for (int index = itemCount; index > 0;) 
            {
                applyItemFlag(--index, flag);
            }
        }
        else 
        {
            applyItemFlag(itemIndex, flag);
        }
    }

    void applyItemFlag(int itemIndex, int flag) 
    {
        // Flags other than 0 and 1 change nothing.
        if (flag == 0) 
        {
            itemFlags[itemIndex] &= ~0x80;
            dirtyMask |= 0xFFFF;
        }
        else if (flag == 1) 
        {
            itemFlags[itemIndex] |= 0x80;
            dirtyMask |= 0xFFFF;
        }
    }

    void drawItems(Graphics g) 
    {
        for (int k = 0; k < itemCount; k++) 
        {
            if (boardMode == 1) 
            {
                // Text rows are drawn only while their scrolled y lies in 91..186, and they are
                // drawn 16 pixels above that y.
                if (itemY[k] + scrollY * 16 < 187 && itemY[k] + scrollY * 16 >= 91) 
                {
                    instance.drawText(g, itemLabels[k], itemX[k], itemY[k] + scrollY * 16 - 16, 1, 0, 3, instance.getPaletteRow(instance.menuPaletteRef, 0));
                }
            }
            else if (boardMode == 0) 
            {
                // The selected item gets a dark bar with a lighter bar one pixel narrower and
                // shorter drawn over it.
                if ((itemFlags[k] & 0x80) != 0) 
                {
                    g.setColor(0x68706E);
                    instance.drawSlantedBar(g, 2, scrollY + itemY[k], 172, 20, 1);
                    g.setColor(0xC8D8D4);
                    instance.drawSlantedBar(g, 2, scrollY + itemY[k], 171, 19, 1);
                }
                instance.drawText(g, itemLabels[k], itemX[k], itemY[k] + scrollY + 3 - 2, 1, 0, 3, instance.getPaletteRow(instance.menuPaletteRef, 0));
            }
        }
        if (boardMode == 3) 
        {
            // Message lines sit on a 22-pixel grid from y 68, since (204-68)/6 = 22. Which lines
            // appear depends on saveData[33].
            if (instance.saveData[33] == 3) 
            {
                int yStart = 68;
                int ySpacing = (204 - yStart) / 6;
                drawCenteredText(g, instance.getString(TEXT_ROUND_NAMES[instance.saveData[19]]), yStart + ySpacing * 0);
                drawCenteredText(g, instance.getString(TEXT_PLAYER_NAMES[instance.saveData[5]]), yStart + ySpacing * 2);
                drawCenteredText(g, instance.getString(93), yStart + ySpacing * 3);
                drawCenteredText(g, instance.getString(TEXT_PLAYER_NAMES[saveData[11 + instance.saveData[19]]]), yStart + ySpacing * 4);
            }
            else if (instance.saveData[33] == 2) 
            {
                int yStart = 68;
                int ySpacing = (204 - yStart) / 6;
                drawCenteredText(g, instance.getString(TEXT_PLAYER_NAMES[instance.saveData[5]]), yStart + ySpacing * 0);
                drawCenteredText(g, instance.getString(93), yStart + ySpacing * 1);
                drawCenteredText(g, instance.getString(TEXT_PLAYER_NAMES[instance.saveData[6]]), yStart + ySpacing * 2);
                drawCenteredText(g, instance.getString(204), yStart + ySpacing * 4);
            }
            else 
            {
                drawCenteredText(g, instance.getString(204), 102);
            }
        }
        else if (boardMode == 4) 
        {
            // Result screens show three strings 23 pixels apart ((184-68)/5), chosen by
            // saveData[32] and by whether round 6 was the one just played.
            if (instance.saveData[33] == 3) 
            {
                int id1;
                int id2;
                int id3;
                if (instance.saveData[32] == 0)
                {
                    if (lastRound == 6)
                    {
                        id1 = 120;
                        id2 = 123;
                        id3 = 126;
                    }
                    else
                    {
                        id1 = 102;
                        id2 = 105;
                        id3 = 108;
                    }
                }
                else
                {
                    id1 = 111;
                    id2 = 114;
                    id3 = 117;
                }
                int yStart = 68;
                int ySpacing = (184 - yStart) / 5;
                drawCenteredText(g, instance.getString(id1), yStart + ySpacing * 0);
                drawCenteredText(g, instance.getString(id2), yStart + ySpacing * 1);
                drawCenteredText(g, instance.getString(id3), yStart + ySpacing * 2);
            }
        }
        else if (boardMode == 2) 
        {
            drawCenteredText(g, "CourtMaster", 87);
            drawCenteredText(g, "GAMECO", 108);
            drawCenteredText(g, "1.0.7", 129);
            drawCenteredText(g, "www.developer.example", 150);
        }
    }

    void drawCenteredText(Graphics g, String text, int baseY) 
    {
        // Centres on the 176-pixel width with the board font (glyph base 3, spacing 1).
        instance.drawText(g, text, (176 - instance.measureText(text, 1, 0, 3)) / 2, baseY, 1, 0, 3, instance.getPaletteRow(instance.menuPaletteRef, 0));
    }

    void onUpdate() 
    {
    }

    void drawFilled(Graphics g, int x, int y, int w, int h) 
    {
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws d stacked rectangles, each 2 pixels shorter, 2 pixels wider and 1 pixel lower than the
     * one before, starting from the box narrowed by d on each side. With d = 1, as used here, it
     * is a single w×h rectangle at x.
     */
    void drawSlantedBar(Graphics g, int x, int y, int w, int h, int d) 
    {
        x--;
        w += 2;
        int x1 = x + d;
        int w1 = w - (d << 1);
        for (int k = 0; k < d; k++) 
        {
            drawFilled(g, x1, y, w1, h);
            h -= 2;
            w1 += 2;
            x1--;
            y++;
        }
    }

    void loadScreen() 
    {
        // Uses 8 instance slots and a 5632-int scratch buffer, and registers page "2" and bank "8"
        // from byte 1056.
        setSize(8, 5632);
        resetLevelData();
        titlePageRef = addPage("2");
        titlePaletteRef = addBank("8", 1056);
        loadBanks();
        buildFrames();
        // Sprites 0, 1 and 5 are decoded into images so they can take transforms and skip
        // unpacking on every frame.
        decodeSprite(1, instance.getPaletteRow(titlePaletteRef, 1));
        decodeSprite(0, instance.getPaletteRow(titlePaletteRef, 0));
        decodeSprite(5, instance.getPaletteRow(titlePaletteRef, 0));
        tileImages = new Image[4];
        for (int i = 0; i < 4; i++) 
        {
            tileImages[i] = Image.createImage(32, 32);
            // Transforms 0, 5, 3 and 6 are the MIDP Sprite values for no rotation, 90°, 180° and
            // 270°. drawRegion applies them only because sprite 1 was decoded above. Each mutable
            // tile is then replaced by an immutable copy.
            drawSpriteRegion(tileImages[i].getGraphics(), 0, 0, 1, tileTransforms[i], instance.getPaletteRow(titlePaletteRef, 1));
            tileImages[i] = Image.createImage(tileImages[i]);
        }
        loadingImage = loadImage("/10");
        // The title waits 11 s or until a key is pressed.
        setScreen(3, 11000);
        levelPending = false;
    }

    void setScreen(int screenState, int interval) 
    {
        // Moves the title sequence to a step and blocks inputReady for interval ms.
        this.screenState = screenState;
        startWait(interval);
    }

    void releaseTiles() 
    {
        tileImages = null;
    }

    byte updateTitleScreen() 
    {
        // Steps: 3 shows the animated title until its wait ends or a key is pressed, and 4 arms a
        // 4 s step 1 plus the board load. Step 1 loads the board on its next tick and then waits
        // the same way. Step 2 leads to step 0, which returns 2 so updateFrame switches to the
        // board.
        switch (screenState) 
        {
            case 0:
            {
                startWait(0);
                loadingImage = null;
                return 2;
            }
            case 1:
            case 3:
            {
                // frameTick is 1 only on the first tick after construction, so track 0 starts
                // once.
                if (frameTick == 1) 
                {
                    playTrack(0);
                }
                if (frameTick > 1) 
                {
                    if (levelPending) 
                    {
                        resetLevelData();
                        releaseTiles();
                        levelPending = false;
                        enterLevel();
                    }
                    // inputReady turns true once the wait set by setScreen has passed, so either
                    // the timeout or any of the nine key bits advances the step.
                    if (inputReady || (justPressedKeys & 0x1FF) != 0) 
                    {
                        stopCurrentTrack();
                        screenState++;
                    }
                }
                break;
            }
            case 2:
            {
                setScreen(0, 0);
                break;
            }
            case 4:
            {
                setScreen(1, 4000);
                levelPending = true;
                break;
            }
            case 5:
            {
                if (frameTick > 105) 
                {
                    frameTick = 0;
                    screenState = 1;
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Draws the text in the outline colour at four one-pixel offsets, then in the main colour on
     * top; anchor 36 is Graphics.BOTTOM|LEFT.
     */
    void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color, Font font) 
    {
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, 36);
        g.drawString(text, x + 1, y, 36);
        g.drawString(text, x, y - 1, 36);
        g.drawString(text, x, y + 1, 36);
        g.setColor(color);
        g.drawString(text, x, y, 36);
    }

    void drawLoading(Graphics g) 
    {
        // Steps 1 and 2 show the loading picture and string 204, and steps 3 and 4 the animated
        // title; other steps draw nothing.
        switch (screenState) 
        {
            case 1:
            case 2:
                g.drawImage(loadingImage, (176 - loadingImage.getWidth()) / 2, 204 - loadingImage.getHeight(), 0);
                // Font.getFont(64, 0, 8) is the proportional face, plain style and small size.
                drawOutlinedText(g, instance.getString(204), 3, 200 - (Font.getFont(64, 0, 8).getHeight() + 1), 0, 0xFFFFFF,
                        Font.getFont(64, 0, 8));
                break;
            case 3:
            case 4:
            {
                // jitter is 0 or 1: frameTick % range is below range, so doubling and dividing by
                // range gives less than 2. With range 5 and tick 13 it is 3*2/5 = 1.
                int range = randomInt(15) + 1;
                int jitter = frameTick % range * 2 / range;
                // 6×7 tiles of 32 pixels cover the 176×204 screen. The tile index shifts with
                // tick, row and column, so the rotated copies cycle across the grid.
                for (int row = 0; row < 7; row++) 
                {
                    int frame = frameTick + row;
                    for (int col = 0; col < 6; col++) 
                    {
                        g.drawImage(tileImages[frame++ & 3], col * 32, row * 32, 0);
                    }
                }
                g.setColor(0x99AB00);
                // Draws a line on every even row, up to y 202.
                for (int line = 0; line < 102; line++) 
                {
                    g.drawLine(0, line * 2, 176, line * 2);
                }
                // Each sprite is skipped on ticks divisible by a randomly chosen period and offset
                // by jitter times a small random amount.
                if (frameTick % (30 + randomInt(5)) != 0) 
                {
                    drawSpriteRegion(g, 0 + randomInt(4) * jitter, 80 + randomInt(3) * jitter, 0, 0, instance.getPaletteRow(titlePaletteRef, 0));
                }
                if (frameTick % (20 + randomInt(6)) != 0) 
                {
                    drawSpriteRegion(g, 80 + randomInt(2) * jitter, 138 + randomInt(1) * jitter, 5, 0, instance.getPaletteRow(titlePaletteRef, 0));
                }
                break;
            }
            default:
                return;
        }
    }

    /**
     * Returns a value from 0 to max, taken from the magnitude of a random int.
     */
    public int randomInt(int max) 
    {
        int value = random.nextInt();
        if (value < 0) 
        {
            value = -value;
        }
        return value % (max + 1);
    }

    void setSize(int capacity, int scratchSize) 
    {
        // Reallocates every instance and label array, so any existing instances are dropped.
        this.capacity = capacity;
        this.scratchSize = scratchSize;
        allocateSlots();
    }

    /**
     * Always allocates 64 label records. The free stack holds 0..63 with its top at 63, so the
     * first label allocated is 63. Slots start as an identity permutation with flags 0x8000 and
     * label 2048.
     */
    void allocateSlots() 
    {
        slotIndex = new int[capacity];
        slotBack = new int[capacity];
        sortedOrder = new int[capacity];
        liveCount = 0;
        slotX = new int[capacity];
        slotY = new int[capacity];
        slotZ = new int[capacity];
        slotFlags = new int[capacity];
        slotAnimation = new short[capacity];
        slotFrame = new short[capacity];
        slotPalette = new int[capacity][];
        slotPaletteBackup = new int[capacity][];
        slotTimer = new short[capacity];
        slotSpeed = new short[capacity];
        labelText = new String[64];
        labelAnchor = new byte[64];
        labelAttr = new short[64];
        labelFont = new int[64];
        freeLabels = new short[64];
        labelWidth = new short[64];
        labelHeight = new short[64];
        labelSpacing = new short[64];
        labelLineSpacing = new short[64];
        slotLabel = new short[capacity];
        labelImages = new Image[64];
        freeLabelTop = 63;
        for (short s = 0; s < 64; s++) 
        {
            freeLabels[s] = s;
        }
        for (short s = 0; s < capacity; s++) 
        {
            slotLabel[s] = 2048;
        }
        for (int i = 0; i < capacity; i++) 
        {
            slotIndex[i] = i;
            slotBack[i] = i;
            slotFlags[i] = 32768;
        }
        scratchBuffer = new int[scratchSize];
    }

    void resetLevelData() 
    {
        // Drops all sprite and palette data and empties the page and bank registries; pageStart is
        // recreated for 4 pages.
        resetPages();
        resetBanks();
        paletteRows = null;
        spriteMode = null;
        spriteData = null;
        spriteRgb = null;
        animFlags = null;
        animLast = null;
        animFirst = null;
        frameDuration = null;
        frameOffset = null;
        frameSprite = null;
        spriteWidth = null;
        spriteHeight = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        pageStart = new short[4];
    }

    // Registers a sprite page; the result holds the first animation index (low) and first sprite index (high)
    int addPage(String resName) 
    {
        // After a page of 10 animations and 100 sprites, the next addPage returns 10 | 100 << 16.
        int ref = animTotal << 0 & 0xFFFF | spriteTotal << 16 & ~0xFFFF;
        DataInputStream stream = openStream(resName, 0);
        // The header's first short (the pixel format) is skipped here; only the three counts are
        // needed to grow the totals.
        readShort(stream);
        short animCount = readShort(stream);
        short frameCount = readShort(stream);
        short spriteCount = readShort(stream);
        animTotal += animCount;
        frameTotal += frameCount;
        spriteTotal += spriteCount;
        closeStream(stream);
        // pageNames holds at most 4 pages.
        pageNames[pageCount++] = resName;
        return ref;
    }

    /**
     * Second pass over the registered pages in order. It reads each page's sprites and then its
     * animations, so the indexes line up with the refs addPage returned, and finally clears the
     * page registry.
     */
    void buildFrames() 
    {
        int animIndex = 0;
        int frameIndex = 0;
        short spriteIndex = 0;
        animFlags = new int[animTotal];
        animLast = new short[animTotal];
        animFirst = new short[animTotal];
        frameDuration = new short[frameTotal];
        frameOffset = new short[frameTotal][2];
        frameSprite = new short[frameTotal];
        spriteWidth = new short[spriteTotal];
        spriteHeight = new short[spriteTotal];
        spriteOffsetX = new short[spriteTotal];
        spriteOffsetY = new short[spriteTotal];
        spriteData = new short[spriteTotal][];
        spriteMode = new byte[spriteTotal];
        spriteRgb = new Image[spriteTotal];
        for (int page = 0; page < pageCount; page++) 
        {
            DataInputStream stream = openStream(pageNames[page], 0);
            short format = readShort(stream);
            short animCount = readShort(stream);
            readShort(stream);
            short spriteCount = readShort(stream);
            pageStart[page] = spriteIndex;
            short firstSprite = spriteIndex;
            for (int k = 0; k < spriteCount; k++) 
            {
                short header = readShort(stream);
                // A header with bit 0x4000 reuses an earlier sprite of the same page by its
                // page-local index. Otherwise the header is the packed length in shorts, followed
                // by width, height and the x and y offsets.
                if ((header & 0x4000) == 0x4000) 
                {
                    // Sprite shares the data of an earlier sprite of this page
                    short source = (short) ((header & ~0x4000) + firstSprite);
                    spriteWidth[spriteIndex] = spriteWidth[source];
                    spriteHeight[spriteIndex] = spriteHeight[source];
                    spriteOffsetX[spriteIndex] = spriteOffsetX[source];
                    spriteOffsetY[spriteIndex] = spriteOffsetY[source];
                    spriteData[spriteIndex] = spriteData[source];
                }
                else 
                {
                    spriteWidth[spriteIndex] = readShort(stream);
                    spriteHeight[spriteIndex] = readShort(stream);
                    spriteOffsetX[spriteIndex] = readShort(stream);
                    spriteOffsetY[spriteIndex] = readShort(stream);
                    spriteData[spriteIndex] = new short[header];
                    readShorts(stream, spriteData[spriteIndex]);
                }
                // Every sprite of a page takes its pixel format from the low byte of the page's
                // first short.
                spriteMode[spriteIndex] = (byte) (format & 0xFF);
                spriteIndex++;
            }
            // Animation header: high byte is the frame count, low byte 1 means looping. Each frame
            // has a short of signed x and y offsets and a short with the page-local sprite (high
            // byte) and duration (low byte).
            for (int k = 0; k < animCount; k++) 
            {
                short header = readShort(stream);
                int length = (header & 0xFF00) >> 8;
                int loop = header & 0xFF;
                animFlags[animIndex] = 0;
                if (loop == 1) 
                {
                    animFlags[animIndex] |= 1;
                }
                animFirst[animIndex] = (short) (frameIndex & 0xFFFF);
                animLast[animIndex] = (short) (animFirst[animIndex] + length - 1 & 0xFFFF);
                for (int step = 0; step < length; step++) 
                {
                    short offset = readShort(stream);
                    // Offsets are signed bytes, so 0xFE becomes -2.
                    byte dx = (byte) ((offset & 0xFF00) >> 8);
                    byte dy = (byte) (offset & 0xFF);
                    short info = readShort(stream);
                    short sprite = (short) ((info & 0xFF00) >> 8);
                    int duration = info & 0xFF;
                    if (step == length - 1 && (animFlags[animIndex] & 1) == 0) 
                    {
                        duration -= 256;
                    }
                    // Shifted left by 8 to match the timer, so a duration byte of 3 is stored as
                    // 768.
                    frameDuration[frameIndex] = (short) (duration << 8 & 0xFFFF);
                    frameOffset[frameIndex][0] = (short) (dx & 0xFFFF);
                    frameOffset[frameIndex][1] = (short) (dy & 0xFFFF);
                    frameSprite[frameIndex] = (short) (sprite + firstSprite);
                    frameIndex++;
                }
                animIndex++;
            }
            closeStream(stream);
        }
        resetPages();
    }

    int addBank(String resName, int offset) 
    {
        // Reserves 16 palette rows and returns the first one, so successive banks return 0, 16,
        // 32.
        int ref = bankOffset;
        bankOffset += 16;
        bankNames[bankCount] = resName;
        bankOffsets[bankCount++] = offset;
        return ref;
    }

    /**
     * Bank data is a colour count, a palette count and then rows of 16-bit colours. Row r of bank
     * b lands at b*16 + r, matching its ref; more than 16 palettes would spill into the next bank.
     */
    void loadBanks() 
    {
        int base = 0;
        paletteRows = new int[bankOffset][];
        for (int bank = 0; bank < bankCount; bank++) 
        {
            DataInputStream stream = openStream(bankNames[bank], bankOffsets[bank]);
            short colorCount = readShort(stream);
            short paletteCount = readShort(stream);
            for (int row = 0; row < paletteCount; row++) 
            {
                paletteRows[row + base] = new int[colorCount];
                short[] colors = new short[colorCount];
                readShorts(stream, colors);
                for (int c = 0; c < colorCount; c++) 
                {
                    // Expand 4-bit ARGB to 32-bit ARGB
                    int argb = (colors[c] & 0xF000) << 16 | (colors[c] & 0xF000) << 12 | (colors[c] & 0xF00) << 12
                            | (colors[c] & 0xF0) << 8 | (colors[c] & 0xF) << 4;
                    // For 0xF84C, the alpha nibble F fills both alpha nibbles, giving 0xFF8040C0;
                    // red, green and blue each keep their nibble as the high half of the byte.
                    paletteRows[row + base][c] = argb;
                }
            }
            base += 16;
            closeStream(stream);
        }
        resetBanks();
    }

    short getPageStart(int page) 
    {
        return pageStart[page];
    }

    int createInstance(int flags, int pageRef, int anim, int bankRef, int palette) 
    {
        // Allocates a slot, points it at animation anim of a page, and gives it palette row
        // palette of a bank.
        int id = allocInstance(flags);
        setAnimation(id, pageRef, anim);
        setPalette(id, bankRef, palette);
        return id;
    }

    int allocInstance(int flags) 
    {
        // Takes the next free id from slotIndex and needs liveCount < capacity. Labels and
        // single-sprite instances skip the animation restart because they have no animation to
        // index.
        int id = slotIndex[liveCount];
        slotBack[id] = liveCount;
        slotFlags[id] = flags;
        if ((flags & 0x40000000) != 0x40000000 && (flags & 0x10000000) != 0x10000000) 
        {
            restartAnimation(id);
        }
        show(id);
        liveCount++;
        return id;
    }

    void setPosition(int id, int x, int y, int z) 
    {
        slotX[id] = x;
        slotY[id] = y;
        slotZ[id] = z;
    }

    void restartAnimation(int id) 
    {
        setFrame(id, 0);
        slotSpeed[id] = 256;
        startAnimation(id);
    }

    void setAnimation(int id, int pageRef, int anim) 
    {
        // The absolute animation is anim plus the low half of pageRef. It restarts only when it
        // changes, so setting the playing animation again keeps its frame.
        int animation = anim + ((pageRef & 0xFFFF) >> 0);
        if (slotAnimation[id] != animation) 
        {
            slotAnimation[id] = (short) (animation & 0xFFFF);
            restartAnimation(id);
        }
    }

    void setFrame(int id, int frame) 
    {
        // The frame is relative to the animation's first frame; the timer is reset.
        slotFrame[id] = (short) (animFirst[slotAnimation[id]] + frame & 0xFFFF);
        slotTimer[id] = 0;
    }

    int getFrameIndex(int id) 
    {
        return slotFrame[id] - animFirst[slotAnimation[id]];
    }

    void setPalette(int id, int bankRef, int palette) 
    {
        slotPalette[id] = getPaletteRow(bankRef, palette);
    }

    int[] getPaletteRow(int bankRef, int palette) 
    {
        return paletteRows[bankRef + palette];
    }

    void setSpeed(int id, int speed) 
    {
        slotSpeed[id] = (short) (speed & 0xFFFF);
    }

    void startAnimation(int id) 
    {
        // Sets the animating bit, and sets 0x20000 (the bit isAnimationDone reads) for looping
        // animations while clearing it for others.
        slotFlags[id] |= 0x10000;
        if ((animFlags[slotAnimation[id]] & 1) != 0) 
        {
            slotFlags[id] |= 0x20000;
        }
        else 
        {
            slotFlags[id] &= ~0x20000;
        }
    }

    void stopAnimation(int id) 
    {
        // Leaves the current frame in place.
        slotFlags[id] &= ~0x10000;
        slotFlags[id] |= 0x20000;
    }

    boolean isAnimationDone(int id) 
    {
        return (slotFlags[id] & 0x20000) != 0;
    }

    int getFrameCount(int id) 
    {
        return animLast[slotAnimation[id]] - animFirst[slotAnimation[id]] + 1;
    }

    void show(int id) 
    {
        slotFlags[id] |= 2;
    }

    void hide(int id) 
    {
        slotFlags[id] &= ~2;
    }

    void drawInstances(Graphics g) 
    {
        // Copies the live ids, then sorts them so larger depth is drawn first. Label instances
        // draw text; single-sprite instances use slotFrame as the sprite index at their plain
        // position, and others draw the frame's sprite shifted by its offset.
        for (int i = 0; i < liveCount; i++) 
        {
            sortedOrder[i] = slotIndex[i];
        }
        sortInstances();
        for (int i = 0; i < liveCount; i++) 
        {
            int id = sortedOrder[i];
            if ((slotFlags[id] & 2) != 0) 
            {
                if ((slotFlags[id] & 0x10000000) == 0x10000000) 
                {
                    drawLabel(g, id, slotPalette[id]);
                }
                else 
                {
                    short frame;
                    short sprite;
                    // 0x40000000 marks an instance that shows a single sprite instead of an animation
                    if ((slotFlags[id] & 0x40000000) == 0x40000000) 
                    {
                        frame = 0;
                        sprite = slotFrame[id];
                    }
                    else 
                    {
                        frame = slotFrame[id];
                        sprite = frameSprite[frame];
                    }
                    int x;
                    int y;
                    if ((slotFlags[id] & 0x40000000) == 0x40000000) 
                    {
                        x = slotX[id];
                        y = slotY[id];
                    }
                    else 
                    {
                        x = slotX[id] + frameOffset[frame][0];
                        y = slotY[id] + frameOffset[frame][1];
                    }
                    drawSpriteRegion(g, x, y, sprite, 0, slotPalette[id]);
                }
            }
        }
    }

    void animateInstances() 
    {
        for (int i = 0; i < liveCount; i++) 
        {
            int id = slotIndex[i];
            // Only instances that are both visible and animating advance. Past the last frame,
            // non-looping animations hold the last frame and stop, while looping ones restart at
            // the first frame.
            if ((slotFlags[id] & 0x10002) == 0x10002) 
            {
                short duration = frameDuration[slotFrame[id]];
                short last = animLast[slotAnimation[id]];
                // With speed 256 and a stored duration of 768, the timer reaches the duration
                // after three additions and the remainder carries into the next frame.
                if (slotTimer[id] >= duration) 
                {
                    slotTimer[id] -= duration;
                    slotFrame[id]++;
                    if (slotFrame[id] > last) 
                    {
                        if ((animFlags[slotAnimation[id]] & 1) == 0) 
                        {
                            slotFrame[id] = last;
                            stopAnimation(id);
                            slotFlags[id] |= 0x20000;
                        }
                        else 
                        {
                            slotFrame[id] = animFirst[slotAnimation[id]];
                        }
                    }
                }
                slotTimer[id] += slotSpeed[id];
            }
        }
    }

    // Bubble sort of the draw order by descending depth
    void sortInstances() 
    {
        // Each pass moves the smallest depth to the end and stops early when a pass swaps nothing.
        int remaining = liveCount;
        while (--remaining >= 0) 
        {
            boolean swapped = false;
            for (int k = 0; k < remaining; k++) 
            {
                int first = sortedOrder[k];
                int second = sortedOrder[k + 1];
                if (slotZ[first] < slotZ[second]) 
                {
                    int temp = sortedOrder[k];
                    sortedOrder[k] = sortedOrder[k + 1];
                    sortedOrder[k + 1] = temp;
                    swapped = true;
                }
            }
            if (!swapped) 
            {
                return;
            }
        }
    }

    void resetPages() 
    {
        pageNames = new String[4];
        spriteTotal = 0;
        frameTotal = 0;
        animTotal = 0;
        pageCount = 0;
    }

    void resetBanks() 
    {
        bankNames = new String[4];
        bankOffsets = new int[4];
        bankOffset = 0;
        bankCount = 0;
    }

    int getSpriteWidth(int sprite) 
    {
        return spriteWidth[sprite];
    }

    int getSpriteHeight(int sprite) 
    {
        return spriteHeight[sprite];
    }

    int createLabel(int pageRef, int font, String text, int flags) 
    {
        // The glyph base is font plus the page's first sprite index (the high half of pageRef).
        int fontBase = font + ((pageRef & ~0xFFFF) >> 16);
        int id = allocInstance(flags | 0x10000000);
        short label = allocLabel();
        slotLabel[id] = label;
        labelText[label] = text;
        labelFont[label] = fontBase;
        labelSpacing[label] = -2;
        labelLineSpacing[label] = 1;
        // Size is measured once here; setLabelText measures again when the text changes.
        int size = measureLabel(label);
        labelWidth[label] = (short) (size >> 16);
        labelHeight[label] = (short) (size & 0xFFFF);
        labelAnchor[label] = 0;
        return id;
    }

    short getLabelWidth(int id) 
    {
        return labelWidth[slotLabel[id]];
    }

    short getLabelHeight(int id) 
    {
        return labelHeight[slotLabel[id]];
    }

    void setLabelText(int id, String text) 
    {
        short label = slotLabel[id];
        labelText[label] = text;
        int size = measureLabel(label);
        labelWidth[label] = (short) (size >> 16);
        labelHeight[label] = (short) (size & 0xFFFF);
    }

    void setLabelAnchor(int id, byte anchor) 
    {
        short label = slotLabel[id];
        labelAnchor[label] &= ~0xF;
        labelAnchor[label] |= anchor & 0xF;
    }

    short allocLabel() 
    {
        // Pops the free stack, which holds 64 labels at most.
        return freeLabels[freeLabelTop--];
    }

    int measureLabel(short label) 
    {
        return drawText(null, labelText[label], 0, 0, labelSpacing[label], 0, labelFont[label], null);
    }

    int getLabelPosition(short label, int id) 
    {
        // Anchor bits: 4 centres vertically, 2 puts the bottom at y, 8 centres horizontally and 1
        // puts the right edge at x. Anchor 8|2 on a 40×10 label at (100, 50) gives (80, 40),
        // returned as x in the high half and y in the low.
        int x = slotX[id];
        int y = slotY[id];
        byte anchor = (byte) (labelAnchor[label] & 0xF);
        if ((anchor & 4) == 4) 
        {
            y -= labelHeight[label] >> 1;
        }
        if ((anchor & 2) == 2) 
        {
            y -= labelHeight[label];
        }
        if ((anchor & 8) == 8) 
        {
            x -= labelWidth[label] >> 1;
        }
        if ((anchor & 1) == 1) 
        {
            x -= labelWidth[label];
        }
        return x << 16 | y & 0xFFFF;
    }

    void drawLabel(Graphics g, int id, int[] palette) 
    {
        short label = slotLabel[id];
        int position = getLabelPosition(label, id);
        // A pre-rendered label image takes precedence over drawing the text.
        if (labelImages[label] != null) 
        {
            g.drawImage(labelImages[label], position >> 16, position & 0xFFFF, 0);
            return;
        }
        drawText(g, labelText[label], position >> 16, position & 0xFFFF, labelSpacing[label], 0, labelFont[label], palette);
    }

    void setLabelsHidden(boolean hide) 
    {
        // Hiding marks the labels it hides with the top bit, so showing again restores only those
        // and not labels hidden some other way.
        for (int i = 0; i < liveCount; i++) 
        {
            int id = slotIndex[i];
            if ((slotFlags[id] & 0x10000000) == 0x10000000) 
            {
                if (hide && (slotFlags[id] & 2) == 2) 
                {
                    slotFlags[id] &= ~2;
                    slotFlags[id] |= 0x80000000;
                }
                else if (!hide && (slotFlags[id] & 0x80000000) == Integer.MIN_VALUE) 
                {
                    slotFlags[id] &= 0x7FFFFFFF;
                    slotFlags[id] |= 2;
                }
            }
        }
    }

    int measureText(String text, int spacing, int pageRef, int base) 
    {
        // The right edge from renderText, which is the width since drawing starts at x 0.
        return drawText(null, text, 0, 0, spacing, pageRef, base, null) >> 16;
    }

    int drawText(Graphics g, String text, int x, int y, int spacing, int pageRef, int base, int[] palette) 
    {
        return renderText(g, null, 0, text, x, y, spacing, pageRef, base, palette);
    }

    // Draws the text to the graphics or into a pixel buffer; returns the right edge (high) and bottom edge (low)
    int renderText(Graphics g, int[] target, int targetWidth, String text, int x, int y, int spacing, int pageRef, int base, int[] palette) 
    {
        // Empty text returns 0 before charAt is reached.
        if (text.length() == 0) 
        {
            return 0;
        }
        int maxX = -1;
        short maxY = -1;
        int lineHeight = 0;
        boolean measureLine = true;
        boolean newLine = false;
        boolean tabbed = false;
        // Character c maps to sprite glyphBase + c - 32, plus 128 in the alternate set. With base
        // 3 and no page offset, 'A' (65) is sprite 36.
        int glyphBase = base + ((pageRef & ~0xFFFF) >> 16);
        int startX = x;
        int length = text.length();
        int glyphSet = 0;
        int index = 0;
        do 
        {
            char ch = text.charAt(index);
            switch (ch) 
            {
                case '\b':
                    // Toggles the alternate glyph set
                    glyphSet ^= 0x80;
                    break;
                // Tab and newline take effect at the next printed character: y advances by the
                // height of the new line's first non-space glyph plus 1, or by 7 after a tab, and
                // x returns to startX.
                case '\t':
                    newLine = true;
                    measureLine = true;
                    tabbed = true;
                    break;
                case '\n':
                    newLine = true;
                    measureLine = true;
                    tabbed = false;
                    break;
                case '\r':
                    // A carriage return makes the current pen x the left margin for later lines.
                    startX = x;
                    measureLine = true;
                    break;
                default:
                {
                    int glyph = glyphBase + (ch - 32) + glyphSet;
                    if (ch != ' ' && measureLine) 
                    {
                        if (tabbed) 
                        {
                            lineHeight = 6;
                        }
                        else 
                        {
                            lineHeight = spriteHeight[glyph];
                        }
                        tabbed = false;
                        lineHeight++;
                        measureLine = false;
                    }
                    if (newLine) 
                    {
                        y += lineHeight;
                        x = startX;
                        newLine = false;
                    }
                    // Spaces advance 4 pixels and do not count toward the size; printed glyphs
                    // advance by their width and offset plus spacing.
                    if (ch != ' ') 
                    {
                        if (g != null) 
                        {
                            drawSpriteRegion(g, x, y, glyph, 0, palette);
                        }
                        else if (target != null) 
                        {
                            blitSprite(target, x, y, targetWidth, glyph, palette);
                        }
                        int right = x + (spriteWidth[glyph] + spriteOffsetX[glyph]);
                        short bottom = (short) (spriteHeight[glyph] + (y + spriteOffsetY[glyph]));
                        if (right > maxX) 
                        {
                            maxX = right;
                        }
                        if (bottom > maxY) 
                        {
                            maxY = bottom;
                        }
                        x = right + spacing;
                        break;
                    }
                    x += 4;
                    break;
                }
            }
        }
        while (++index < length);
        // Packs the right edge into the high half and the bottom edge into the low half.
        return maxX << 16 | maxY & 0xFFFF;
    }

    void decodeSprite(int sprite, int[] palette) 
    {
        // Bakes the sprite with the given palette into an RGB image and drops the packed data, so
        // later draws ignore their palette for this sprite. The buffer has 32/mode spare entries
        // (8 for 4-bit, 16 for 2-bit) because unpacking writes whole shorts' worth of pixels.
        if (spriteMode[sprite] != 0) 
        {
            int[] pixels = unpackSprite(sprite, palette, new int[spriteWidth[sprite] * spriteHeight[sprite] + 32 / spriteMode[sprite]]);
            spriteData[sprite] = null;
            spriteMode[sprite] = 0;
            spriteRgb[sprite] = Image.createRGBImage(pixels, spriteWidth[sprite], spriteHeight[sprite], true);
            pixels = null;
        }
    }

    void decodeAnimation(int pageRef, int anim, int bankRef, int palette) 
    {
        // Decodes the sprite of every frame of one animation with a single palette row; the
        // animation must have at least one frame.
        int animation = anim + ((pageRef & 0xFFFF) >> 0);
        int row = palette + bankRef;
        int count = animLast[animation] - animFirst[animation] + 1;
        int frame = animFirst[animation];
        do 
        {
            decodeSprite(frameSprite[frame], paletteRows[row]);
            frame++;
        }
        while (--count != 0);
    }

    void drawSpriteRegion(Graphics g, int x, int y, int sprite, int transform, int[] palette) 
    {
        // Skips sprites lying entirely outside 176×204. Decoded sprites go through drawRegion with
        // the transform; packed ones are unpacked into scratchBuffer on each call and drawn
        // without it.
        if (x + spriteOffsetX[sprite] + spriteWidth[sprite] >= 0 && x + spriteOffsetX[sprite] < 176
                && y + spriteOffsetY[sprite] + spriteHeight[sprite] >= 0 && y + spriteOffsetY[sprite] < 204) 
        {
            if (spriteMode[sprite] == 0) 
            {
                g.drawRegion(spriteRgb[sprite], 0, 0, spriteWidth[sprite], spriteHeight[sprite], transform,
                        x + spriteOffsetX[sprite], y + spriteOffsetY[sprite], 0);
            }
            else 
            {
                g.drawRGB(unpackSprite(sprite, palette, scratchBuffer), 0, spriteWidth[sprite], x + spriteOffsetX[sprite],
                        y + spriteOffsetY[sprite], spriteWidth[sprite], spriteHeight[sprite], true);
            }
        }
    }

    void blitSprite(int[] target, int x, int y, int targetWidth, int sprite, int[] palette) 
    {
        // Writes into a row-major int buffer of width targetWidth, skipping pixels with zero
        // alpha. There is no clipping, so the sprite must lie inside the buffer, and it must still
        // be packed since unpackSprite returns null for decoded sprites.
        int[] pixels = unpackSprite(sprite, palette, scratchBuffer);
        int source = 0;
        for (int row = 0; row < spriteHeight[sprite]; row++) 
        {
            int dest = (row + y + spriteOffsetY[sprite]) * targetWidth + x + spriteOffsetX[sprite];
            for (int col = 0; col < spriteWidth[sprite]; col++) 
            {
                // Copy only pixels that are not fully transparent
                if ((pixels[source] & ~0xFFFFFF) != 0) 
                {
                    target[dest] = pixels[source];
                }
                dest++;
                source++;
            }
        }
    }

    int[] unpackSprite(int sprite, int[] palette, int[] out) 
    {
        // Handles 2 or 4 bits per pixel; any other mode yields null.
        switch (spriteMode[sprite]) 
        {
            case 2:
                unpack2Bit(out, spriteData[sprite], palette);
                return out;
            case 4:
                unpack4Bit(out, spriteData[sprite], palette);
                return out;
            default:
                return null;
        }
    }

    /**
     * The low nibble is the leftmost pixel, so 0x4321 gives palette entries 1, 2, 3, 4, with four
     * pixels per short.
     */
    void unpack4Bit(int[] out, short[] packed, int[] palette) 
    {
        int source = 0;
        int dest = 0;
        int length = packed.length;
        if (length != 0) 
        {
            do 
            {
                short value = packed[source++];
                out[dest++] = palette[value & 0xF];
                out[dest++] = palette[value >> 4 & 0xF];
                out[dest++] = palette[value >> 8 & 0xF];
                out[dest++] = palette[value >> 12 & 0xF];
            }
            while (--length != 0);
        }
    }

    /**
     * The lowest two bits come first, so 0x001B gives entries 3, 2, 1, 0 and then four 0s, with
     * eight pixels per short.
     */
    void unpack2Bit(int[] out, short[] packed, int[] palette) 
    {
        int source = 0;
        int dest = 0;
        int length = packed.length;
        if (length != 0) 
        {
            do 
            {
                short value = packed[source++];
                out[dest++] = palette[value & 3];
                out[dest++] = palette[value >> 2 & 3];
                out[dest++] = palette[value >> 4 & 3];
                out[dest++] = palette[value >> 6 & 3];
                out[dest++] = palette[value >> 8 & 3];
                out[dest++] = palette[value >> 10 & 3];
                out[dest++] = palette[value >> 12 & 3];
                out[dest++] = palette[value >> 14 & 3];
            }
            while (--length != 0);
        }
    }

    // Replaces the colour of every non-transparent palette entry, keeping a copy of the original palette
    void tintInstance(int id, int color) 
    {
        // Only the first tint copies the row, so the shared row stays untouched and repeated tints
        // keep the true original in slotPaletteBackup. Alpha is kept: 0x80123456 tinted with
        // 0xFF0000 becomes 0x80FF0000, and transparent entries stay transparent.
        if ((slotFlags[id] & 0x20000000) != 0x20000000) 
        {
            slotPaletteBackup[id] = slotPalette[id];
            int[] copy = new int[slotPalette[id].length];
            System.arraycopy(slotPalette[id], 0, copy, 0, slotPalette[id].length);
            slotPalette[id] = copy;
            slotFlags[id] |= 0x20000000;
        }
        int length = slotPalette[id].length;
        while (length != 0) 
        {
            length--;
            int alpha = slotPalette[id][length] & ~0xFFFFFF;
            if (alpha != 0) 
            {
                slotPalette[id][length] = alpha | color & 0xFFFFFF;
            }
        }
    }

    void restorePalette(int id) 
    {
        // The tint bit is cleared even when the instance was not tinted.
        if ((slotFlags[id] & 0x20000000) == 0x20000000) 
        {
            slotPalette[id] = slotPaletteBackup[id];
        }
        slotFlags[id] &= 0xDFFFFFFF;
    }

    public GameCanvas(CTmidlet midlet, Display display) 
    {
        // Strings and save bytes load before loadScreen because drawLoading reads string 204 and
        // getString reads saveData[9]. The thread starts last, after the canvas is current and
        // full-screen.
        instance = this;
        this.midlet = midlet;
        this.display = display;
        System.gc();
        repaintRequested = false;
        waiting = false;
        inputReady = true;
        random = new Random(System.currentTimeMillis());
        loadAllPlayers();
        loadSave();
        // characterData is sized from directory entry 1 and then filled from it.
        characterData = new byte[readSetting(1, 1)];
        loadBytes(characterData, 1);
        loadScreen();
        state = 3;
        System.gc();
        lastTickTime = System.currentTimeMillis();
        frameTick = 0;
        nextFrameTime = 0;
        stopped = false;
        repaintRequested = false;
        this.display.setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public void run() 
    {
        // Each tick waits for a 66 ms boundary, ends an expired wait, issues a pending vibration,
        // pauses after a long gap, updates, then paints synchronously. Once stopped, the canvas
        // leaves full-screen mode and the MIDlet is destroyed.
        while (!stopped) 
        {
            // Wait for the next 66 ms time slice
            do 
            {
                Thread.yield();
            }
            while (nextFrameTime > System.currentTimeMillis());
            // At 1000 ms the next slot starts at (15+1)*66 = 1056.
            nextFrameTime = (System.currentTimeMillis() / 66L + 1L) * 66L;
            frameTick++;
            if (waiting && System.currentTimeMillis() >= waitUntil) 
            {
                waiting = false;
                inputReady = true;
            }
            if (vibrateMs != 0) 
            {
                display.vibrate(vibrateMs);
                vibrateMs = 0;
            }
            // A tick starting more than 700 ms after the previous one ended calls pauseGame before
            // updating.
            if (System.currentTimeMillis() > lastTickTime + 700L) 
            {
                pauseGame();
            }
            updateFrame();
            lastTickTime = System.currentTimeMillis();
            if (!stopped) 
            {
                repaintRequested = true;
                repaint();
                serviceRepaints();
            }
        }
        setFullScreenMode(false);
        midlet.destroyApp(true);
    }

    protected void paint(Graphics g) 
    {
        // Draws only when the game thread asked for it, so repaints requested from elsewhere draw
        // nothing.
        if (stopped) 
        {
            return;
        }
        if (repaintRequested) 
        {
            switch (state) 
            {
                case 1:
                    drawGame(g);
                    break;
                case 2:
                    screen.draw(g);
                    break;
                case 3:
                    drawLoading(g);
                    break;
                default:
                    break;
            }
            repaintRequested = false;
        }
    }

    void exitGame() 
    {
        // Runs once; run sees stopped and leaves its loop.
        if (!stopped) 
        {
            stopCurrentTrack();
            display.vibrate(0);
            screen = null;
            stopped = true;
        }
    }

    void pauseGame() 
    {
        // Stops music, cancels vibration, pauses the menu screen, drops the key state and forces a
        // full redraw on the next frame.
        if (!stopped) 
        {
            stopCurrentTrack();
            display.vibrate(0);
            if (state == 2) 
            {
                screen.pause();
            }
            clearInput();
            resetPending = true;
        }
    }

    void updateFrame() 
    {
        // Polls keys, then runs the current state's update. State changes clear input so the key
        // that caused them is not seen by the next state.
        pollInput();
        switch (state) 
        {
            case 1:
                switch (updateInput()) 
                {
                    case 1:
                        exitGame();
                        break;
                    case 3:
                        leaveLevel();
                        screen = new MenuScreen();
                        screen.init();
                        state = 2;
                        clearInput();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (screen.update()) 
                {
                    case 1:
                        screen = null;
                        enterLevel();
                        state = 1;
                        clearInput();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (updateTitleScreen()) 
                {
                    case 2:
                        state = 1;
                        clearInput();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    synchronized void pollInput() 
    {
        // Synchronized with setKey because key events arrive on the UI thread. After copying,
        // latched bits of held keys are cleared and released keys leave the held set, so a tap
        // between two polls still shows once in both masks.
        justPressedKeys = keyStates[1];
        pressedKeys = keyStates[0];
        keyStates[1] &= ~keyStates[0];
        keyStates[0] &= ~keyStates[2];
        keyStates[2] = 0;
    }

    void clearInput() 
    {
        // Clears all five key words, including the two that only releases write.
        for (int k = 0; k < 5; k++) 
        {
            keyStates[k] = 0;
        }
        justPressedKeys = 0;
        pressedKeys = 0;
    }

    /** Called when a key is pressed. */
    protected void keyPressed(int keyCode) 
    {
        setKey(keyCode, 0);
    }

    /** Called when a key is released. */
    protected void keyReleased(int keyCode) 
    {
        setKey(keyCode, 2);
    }

    /** Sets the state of a key. */
    synchronized void setKey(int keyCode, int offset) 
    {
        int keyBit;
        // The digit codes 48–57 and 35 and 42 are the Canvas KEY_NUM0–9, '#' and '*' values: '2'
        // maps to bit 1, '8' to 2, '4' to 4, '6' to 8, '0' and '5' to 16. Unlisted codes are
        // ignored.
        switch (keyCode) 
        {
            case -22:
            case 22:
                keyBit = 256;
                break;
            case -21:
            case 21:
                keyBit = 128;
                break;
            case -20:
            case 20:
            case 48:
            case 53:
                keyBit = 16;
                break;
            case -6:
            case 6:
            case 56:
                keyBit = 2;
                break;
            case -5:
            case 5:
            case 54:
                keyBit = 8;
                break;
            case -2:
            case 2:
            case 52:
                keyBit = 4;
                break;
            case -1:
            case 1:
            case 50:
                keyBit = 1;
                break;
            case 35:
            case 51:
            case 57:
                keyBit = 64;
                break;
            case 42:
            case 49:
            case 55:
                keyBit = 32;
                break;
            default:
                return;
        }
        // With offset 0 a press sets the held and latched bits and clears the released bit; with
        // offset 2 a release sets [2] and [3] and clears [4].
        keyStates[offset] |= keyBit;
        keyStates[offset + 1] |= keyBit;
        keyStates[offset + 2] &= ~keyBit;
    }

    void resetSaveData() 
    {
        // Zeroes bytes 1..35 before byte 0 and the other defaults are set, then persists 32 bytes.
        for (int k = 1; k < saveData.length; saveData[k++] = 0);
        saveData[0] = 2;
        saveData[1] = 1;
        saveData[27] = 1;
        saveData[23] = 1;
        saveData[2] = 2;
        saveData[28] = 2;
        saveData[24] = 2;
        saveData[3] = 1;
        saveData[29] = 1;
        saveData[25] = 1;
        saveData[5] = 0;
        saveData[6] = 1;
        saveData[7] = 1;
        saveData[8] = 1;
        saveData[26] = 1;
        saveRecord(saveData, 32);
    }

    void loadSave() 
    {
        // Loads the string table from the start of "15", then the save bytes or their defaults.
        // While saveData[10] is zero, saveData[9] is forced to 1.
        loadStringTable("15", 0);
        if (!loadRecord(saveData)) 
        {
            resetSaveData();
        }
        if (saveData[10] == 0) 
        {
            saveData[9] = 1;
        }
        for (int k = 32; k < saveData.length; saveData[k++] = 0)
            ;
    }

    void startWait(int ms) 
    {
        // inputReady stays false until run sees the deadline passed, so startWait(0) still blocks
        // input until the next tick.
        waitUntil = System.currentTimeMillis() + ms;
        waiting = true;
        inputReady = false;
    }

    void requestVibrate(int ms) 
    {
        // Takes effect only when saveData[8] is nonzero; run issues the vibration on the next
        // tick.
        if (saveData[8] != 0) 
        {
            vibrateMs = ms;
        }
    }
}
