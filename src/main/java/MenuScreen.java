/*
 * Plays one match at a time for GameCanvas. init loads the match sprite page, the font page and
 * palette bank 0, then makes one instance per player coloured by character, a ball instance and
 * two labels. Each update call is one frame and returns 1 when the match is over: after a side
 * wins saveData[2] games, or when the player leaves from the pause. Within a frame, input moves
 * the player, the opponent chases the ball, the ball advances, and hit or scorePoint changes its
 * direction or the score. draw paints the court behind the engine's instances.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The match that GameCanvas runs in its state 2: a top-down tennis match between saveData[5]
 * (the player, at the bottom) and saveData[6], drawn through GameCanvas's sprite engine.
 * Positions of the players and the ball are kept in 1/16 px.
 */
public class MenuScreen
{
    /**
     * Horizontal limits in px for both players; x[] holds positions shifted left by 4.
     */
    static final int COURT_LEFT = 28;
    static final int COURT_RIGHT = 148;
    // The lines on which the player (bottom) and the opponent (top) stand
    static final int PLAYER_Y = 180;
    static final int OPPONENT_Y = 28;
    static final String[] CALLS = 
    {
        "0", "15", "30", "40"
    };

    GameCanvas canvas;
    int pageRef;
    int fontRef;
    int bankRef;
    // Per side, 0 the player and 1 the opponent
    int[] sprites = new int[2];
    /**
     * Horizontal centres in 1/16 px; speed is in 1/16 px a frame and reach in whole px, both from
     * characterData.
     */
    int[] x = new int[2];
    int[] speed = new int[2];
    int[] reach = new int[2];
    int[] points = new int[2];
    int[] games = new int[2];
    int ball;
    int ballX;
    int ballY;
    /**
     * Ball velocity in 1/16 px a frame; a negative ballDY moves the ball up towards the opponent.
     */
    int ballDX;
    int ballDY;
    int ballSpeed;
    int scoreLabel;
    int infoLabel;
    /**
     * Side that serves next: 0 the player, 1 the opponent.
     */
    int server;
    boolean serving;
    /**
     * Frames the opponent has waited to serve.
     */
    int serveTimer;
    boolean paused;
    /**
     * Frames left before update ends the match; zero while the match runs.
     */
    int endTimer;

    public MenuScreen()
    {
        canvas = GameCanvas.instance;
    }

    void init()
    {
        byte[] save = canvas.saveData;
        canvas.setSize(8, 1225);
        canvas.resetLevelData();
        pageRef = canvas.addPage("6");
        fontRef = canvas.addPage("5");
        bankRef = canvas.addBank("8", 0);
        canvas.loadBanks();
        canvas.buildFrames();
        for (int side = 0; side < 2; side++)
        {
            int character = save[5 + side];
            // Palette row 2 + character gives each side its shirt colour.
            sprites[side] = canvas.createInstance(0, pageRef, 0, bankRef, 2 + character);
            speed[side] = canvas.characterData[character * 2];
            reach[side] = canvas.characterData[character * 2 + 1];
            // 88 << 4 = 1408, the middle of the 176 px width.
            x[side] = 88 << 4;
        }
        // The opponent is faster with the skill (quick match) or the tournament round
        if (save[33] == 3)
        {
            // In a tournament, round r adds 2r; in a quick match, skill 2 adds 12.
            speed[1] += save[19] * 2;
        }
        else
        {
            speed[1] += save[1] * 6;
        }
        ball = canvas.createInstance(0, pageRef, 2, bankRef, 1);
        // Speed settings 0..2 give 48, 64 or 80, that is 3, 4 or 5 px a frame.
        ballSpeed = 48 + save[3] * 16;
        scoreLabel = createLabel(5);
        infoLabel = createLabel(96);
        canvas.hide(infoLabel);
        server = 0;
        serving = true;
        showScore();
    }

    int createLabel(int y)
    {
        // Labels use the glyphs from sprite 131 on, the ones with lead.
        int id = canvas.createLabel(fontRef, 131, "", 0);
        canvas.setPalette(id, bankRef, 0);
        canvas.setLabelAnchor(id, (byte) 12);
        canvas.setPosition(id, 88, y, 0);
        return id;
    }

    byte update()
    {
        // The versus screen stays in view while GameCanvas waits
        if (!canvas.inputReady)
        {
            return 0;
        }
        // Keys pressed since the last frame: 0x10 is select, which serves, and 0x100 the right
        // soft key, which pauses.
        int keys = canvas.justPressedKeys;
        if (endTimer > 0)
        {
            endTimer--;
            // The result closes on its own after 60 frames, or at once on a key in 0x90.
            if (endTimer == 0 || (keys & 0x90) != 0)
            {
                return 1;
            }
            return 0;
        }
        if (paused)
        {
            if ((keys & 0x90) != 0)
            {
                paused = false;
                canvas.hide(infoLabel);
            }
            else if ((keys & 0x100) != 0)
            {
                // 2 in saveData[32] marks a match left from the pause; scorePoint stores 0 or 1
                // for the winner.
                canvas.saveData[32] = 2;
                return 1;
            }
            return 0;
        }
        if ((keys & 0x100) != 0)
        {
            pause();
            return 0;
        }
        if ((canvas.pressedKeys & 4) != 0)
        {
            x[0] -= speed[0];
        }
        if ((canvas.pressedKeys & 8) != 0)
        {
            x[0] += speed[0];
        }
        // The opponent follows the ball on its way up, else goes back to the middle
        int goal = 88 << 4;
        if (ballDY < 0 && !serving)
        {
            goal = ballX;
        }
        // Moves at most speed[1] towards the goal: with speed 30, a gap of 100 gives a step of 30
        // and a gap of -10 a step of -10.
        x[1] += Math.max(-speed[1], Math.min(speed[1], goal - x[1]));
        for (int side = 0; side < 2; side++)
        {
            // Clamped to 448..2368, the court limits in 1/16 px.
            x[side] = Math.max(COURT_LEFT << 4, Math.min(COURT_RIGHT << 4, x[side]));
            if (canvas.isAnimationDone(sprites[side]))
            {
                canvas.setAnimation(sprites[side], pageRef, 0);
            }
        }
        if (serving)
        {
            // While serving, the ball rides with the server at its hit line.
            ballX = x[server];
            ballY = hitLine(server) << 4;
            // The player serves with select; the opponent serves by itself on the 21st frame of
            // waiting.
            if (server == 0 ? (keys & 0x10) != 0 : ++serveTimer > 20)
            {
                serving = false;
                hit(server);
            }
        }
        else
        {
            ballX += ballDX;
            ballY += ballDY;
            // A ball moving down is the player's to return, one moving up the opponent's; past
            // counts px beyond that side's hit line, towards its baseline.
            int side = ballDY > 0 ? 0 : 1;
            int past = (ballY >> 4) - hitLine(side);
            if (side == 1)
            {
                past = -past;
            }
            // A hit needs the ball less than 8 px past the line and at most reach px from the
            // player. A ball more than 24 px past scores for the other side; in between, it flies
            // on.
            if (past >= 0 && past < 8 && Math.abs(ballX - x[side]) >> 4 <= reach[side])
            {
                hit(side);
            }
            else if (past > 24)
            {
                scorePoint(1 - side);
            }
        }
        canvas.setPosition(sprites[0], x[0] >> 4, PLAYER_Y, 2);
        canvas.setPosition(sprites[1], x[1] >> 4, OPPONENT_Y, 2);
        canvas.setPosition(ball, ballX >> 4, ballY >> 4, 1);
        canvas.animateInstances();
        return 0;
    }

    int hitLine(int side)
    {
        // 172 for the player, 32 for the opponent: 140 px apart.
        return side == 0 ? PLAYER_Y - 8 : OPPONENT_Y + 4;
    }

    // Sends the ball to the other side: the player aims with left/right, the opponent at random
    void hit(int side)
    {
        int target = 88;
        if (side == 1)
        {
            target = COURT_LEFT + 8 + canvas.randomInt(COURT_RIGHT - COURT_LEFT - 16);
        }
        else if ((canvas.pressedKeys & 4) != 0)
        {
            target = COURT_LEFT + 8;
        }
        else if ((canvas.pressedKeys & 8) != 0)
        {
            target = COURT_RIGHT - 8;
        }
        ballDY = side == 0 ? -ballSpeed : ballSpeed;
        // Frames to cross between the hit lines are 2240 / ballSpeed, 28 at speed 80. ballDX
        // spreads the sideways distance over them, so the ball reaches target as it reaches the
        // far line: from x 88 to 36 it is -832 / 28 = -29 in integer division.
        int frames = ((hitLine(0) - hitLine(1)) << 4) / ballSpeed;
        ballDX = ((target << 4) - ballX) / frames;
        canvas.setAnimation(sprites[side], pageRef, 1);
    }

    // Tennis counting: a game at four points with two clear, the match at saveData[2] games
    void scorePoint(int side)
    {
        int other = 1 - side;
        points[side]++;
        if (side == 0)
        {
            canvas.playTrack(1);
        }
        else
        {
            canvas.playTrack(2);
            canvas.requestVibrate(300);
        }
        // Four points win a game only with a two-point lead: 4-2 wins, 4-3 plays on. A won game
        // resets both counts, and the serve alternates with the total number of games.
        if (points[side] >= 4 && points[side] - points[other] >= 2)
        {
            points[0] = 0;
            points[1] = 0;
            games[side]++;
            server = (games[0] + games[1]) % 2;
            if (games[side] >= canvas.saveData[2])
            {
                canvas.saveData[32] = (byte) side;
                canvas.playTrack(3 + side);
                canvas.setLabelText(infoLabel, canvas.getString(84 + side * 3));
                canvas.show(infoLabel);
                // serving is still set below; endTimer makes update show the result for 60 frames.
                endTimer = 60;
            }
        }
        serving = true;
        serveTimer = 0;
        showScore();
    }

    void showScore()
    {
        // Counts above 3 show as 40; when both sides have at least 3 and differ, the leader has
        // AD, so 4-3 reads AD-40 and 4-4 reads 40-40.
        String call = CALLS[Math.min(points[0], 3)] + "-" + CALLS[Math.min(points[1], 3)];
        if (points[0] >= 3 && points[1] >= 3 && points[0] != points[1])
        {
            call = points[0] > points[1] ? "AD-40" : "40-AD";
        }
        // Games first, then the point call, for example 1-0   0-0.
        canvas.setLabelText(scoreLabel, games[0] + "-" + games[1] + "   " + call);
    }

    void draw(Graphics g)
    {
        if (!canvas.inputReady)
        {
            return;
        }
        // The same colours as the court picture's grass and court; the net is the 2 px band across
        // y 103.
        g.setColor(0x3A9A3A);
        g.fillRect(0, 0, 176, 204);
        g.setColor(0x3060B0);
        g.fillRect(COURT_LEFT, OPPONENT_Y - 16, COURT_RIGHT - COURT_LEFT, PLAYER_Y - OPPONENT_Y + 32);
        g.setColor(0xFFFFFF);
        g.drawRect(COURT_LEFT, OPPONENT_Y - 16, COURT_RIGHT - COURT_LEFT, PLAYER_Y - OPPONENT_Y + 32);
        g.drawLine(88, OPPONENT_Y + 28, 88, PLAYER_Y - 28);
        g.fillRect(COURT_LEFT - 6, 103, COURT_RIGHT - COURT_LEFT + 12, 2);
        canvas.drawInstances(g);
        if (paused)
        {
            // Select resumes, the right soft key leaves
            int icons = fontRef >> 16;
            int[] palette = canvas.getPaletteRow(bankRef, 0);
            // The first and third sprites of the font page sit in the two bottom corners, coloured
            // by palette row 0.
            canvas.drawSpriteRegion(g, 0, 204 - canvas.getSpriteHeight(icons), icons, 0, palette);
            canvas.drawSpriteRegion(g, 176 - canvas.getSpriteWidth(icons), 204 - canvas.getSpriteHeight(icons), icons + 2, 0, palette);
        }
    }

    void pause()
    {
        // Pausing is ignored once the match is over.
        if (endTimer == 0)
        {
            paused = true;
            canvas.setLabelText(infoLabel, canvas.getString(66));
            canvas.show(infoLabel);
        }
    }
}
