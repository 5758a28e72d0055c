/*
 * Runs three key-driven mini-games chosen by gameType: 0 stops a spinning clock on a target
 * number, 1 matches stones that reshuffle every frame, and 2 steers a ball away from falling
 * fireballs and flames. startGame resets the inherited state and the stage and phase counters, and
 * then step is called repeatedly. While state is 0, step hands off to one run method, which loads
 * assets at stage 0, plays frame by frame, records the outcome in results, pauses, frees images
 * and sets state to 1. The next step passes the outcome to the canvas's mapScene. Key handlers
 * write the phase, selection and key fields that the run methods read.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MiniGame extends GameBase
{
    /**
     * Result images are indexed by languageIndex, 0 to 3; index 3 reuses the files of index 2.
     */
    static final String clearImagePaths[] = 
    {
        "/en_c.png", "/cn_c.png", "/tw_c.png", "/tw_c.png"
    };
    static final String failImagePaths[] = 
    {
        "/en_f.png", "/cn_f.png", "/tw_f.png", "/tw_f.png"
    };
    public byte difficulty;
    public byte gameType;
    public byte languageIndex;
    GameCanvas2 gameScreen;
    /**
     * Win flag for each game, indexed by gameType and read once state becomes 1.
     */
    boolean results[];
    public Random random;
    // 钟表游戏
    public  SpriteFrames clockAnim;
    public  Image clockImage;
    public  Image card;
    public  Image explodeImage;
    public  SpriteFrames explodeAnim;
    public  byte explodeFrame;
    public  int timeLeft;
    public  Image background;
    public  Image resultImage;
    public  byte stage; // 0-3
    public  byte phase; // 0-3
    /**
     * Key presses in the clock and stone games; 20 in the clock game or 15 in the stone game ends
     * it as a failure.
     */
    public  byte moves;
    /**
     * Clock game: full 1-to-9 sweeps seen in phase 1 without a press; 10 sweeps cost one loss.
     */
    public  byte sequenceCount;
    /**
     * -1 means a new target is drawn at the next phase-0 step.
     */
    public  byte targetNumber;
    public  byte currentNumber;
    public  byte animFrame;
    /**
     * The clock game is won at 5 wins and failed at 3 losses; only timeouts add to losses, a wrong
     * stop does not.
     */
    public  byte wins;
    public  byte losses;
    /**
     * Frame counter: the dragon game is cleared at 360, and the stone game lowers timeLeft once
     * every 100 phase-0 steps.
     */
    public  int tick;
    // 石头斗智
    public byte stoneOrder[];
    public  Image stonesImage;
    public  SpriteFrames stonesAnim;
    public  Image numbersImage;
    public  SpriteFrames numberAnim;
    public  byte selectedIndex;
    /**
     * Stone type of the previous pick, -1 before the first pick; it is also passed to mapScene at
     * the end.
     */
    public  byte lastStone;
    /**
     * Picks of the same type in a row; a third match is raised to 4 after its blink, and 4 means a
     * win.
     */
    public  byte matchCount;
    public  byte blinkCounter;
    /**
     * Slot positions for indexes 0 to 3: above, below, left of and right of (160,120), in the same
     * order as the keys that select them.
     */
    public  final short stoneX[];
    public  final short stoneY[];
    // 巨龙怒火
    public  byte failCount;
    public  Image ball;
    public  int ballX;
    public  int ballY;
    public  int ballWidth;
    public  int ballHeight;
    /**
     * Held state of four keys in the dragon game: index 0 moves the ball up, 1 down, 2 left and 3
     * right.
     */
    public  boolean keys[];
    public  Image fireballImage;
    public  int fireX[];
    public  int fireY[];
    public  Image flameBigImage;
    public  SpriteFrames flameBigAnim;
    public  Image flameSmallImage;
    public  SpriteFrames flameSmallAnim;
    public  int flameX[];
    public  int flameY[];
    /**
     * Set by any collision during a stage-1 frame; the next step ends the game as a failure.
     */
    public  boolean hit;

    public MiniGame()
    {
        results = (new boolean[] {
            false, false, false, false
        });
        difficulty = -1;
        gameType = -1;
        random = new Random();
        stoneOrder = new byte[4];
        stoneX = (new short[] {
            160, 160, 120, 200
        });
        stoneY = (new short[] {
            80, 160, 120, 120
        });
        keys = new boolean[4];
        failCount = 0;
        imageNames = new Vector();
        imageNames.addElement("/DesertMap.png");
        imageNames.addElement((new StringBuffer()).append("/").append("girl.png").toString());
    }

    public final void setScreen(GameCanvas2 canvas)
    {
        gameScreen = canvas;
    }

    /**
     * Keys count only while a game is waiting for them: clock phase 1 with key -5, stone phase 0
     * with fewer than three matches, and dragon stage 1.
     */
    public final void keyPressed(int keyCode)
    {
        if(gameType == 0)
        {
            if(phase == 1)
                if(keyCode == -5)
                {
                    // Clears the sweep count and the animation frame, which the phase-2 or phase-3
                    // animation then uses.
                    sequenceCount = 0;
                    moves++;
                    animFrame = 0;
                    // The run step has already moved currentNumber past the number it drew, so
                    // stepping back one, with 1 wrapping to 9, gives the number shown. For
                    // example, 4 is drawn, currentNumber becomes 5, and a press turns it back to 4
                    // before comparing it with the target.
                    currentNumber = currentNumber != 1 ? (byte)(currentNumber - 1) : 9;
                    if(currentNumber == targetNumber)
                    {
                        phase = 2;
                        wins++;
                    } else
                    {
                        phase = 3;
                    }
                }
            return;
        }
        if(gameType == 1)
        {
            if(phase == 0 && matchCount < 3)
            {
                // Keys -1 to -4 pick slots 0 to 3; any other key returns before moves or phase
                // change.
                switch(keyCode)
                {
                default:
                    return;
                case -1: 
                    selectedIndex = 0;
                    moves++;
                    break;
                case -2: 
                    selectedIndex = 1;
                    moves++;
                    break;
                case -3: 
                    selectedIndex = 2;
                    moves++;
                    break;
                case -4: 
                    selectedIndex = 3;
                    moves++;
                    break;
                }
                // The first pick starts a run, and a pick of the same type extends it. A different
                // type restarts the run at 1 and goes to phase 2, which goes back to phase 0
                // without the blink.
                if(lastStone == -1)
                {
                    lastStone = stoneOrder[selectedIndex];
                    matchCount = 1;
                    phase = 1;
                } else
                if(stoneOrder[selectedIndex] == lastStone)
                {
                    matchCount++;
                    phase = 1;
                } else
                {
                    lastStone = stoneOrder[selectedIndex];
                    matchCount = 1;
                    phase = 2;
                }
            }
        } else
        if(gameType == 2)
            switch(stage)
            {
            case 1:
                // Only stage 1 sets the flags; keyReleased clears the same ones, so the ball moves
                // for as long as a key is held.
                switch(keyCode)
                {
                case -1:
                    keys[0] = true;
                    return;

                case -2:
                    keys[1] = true;
                    return;

                case -3:
                    keys[2] = true;
                    return;

                case -4:
                    keys[3] = true;
                    return;
                }
                return;
            }
    }

    public final void keyReleased(int keyCode)
    {
        if(gameType == 2)
            switch(stage)
            {
            case 1:
                switch(keyCode)
                {
                case -1:
                    keys[0] = false;
                    return;

                case -2:
                    keys[1] = false;
                    return;

                case -3:
                    keys[2] = false;
                    return;

                case -4:
                    keys[3] = false;
                    return;
                }
                return;
            }
    }

    /**
     * Does nothing until setScreen has supplied a canvas.
     */
    public final void refresh()
    {
        if(gameScreen != null)
            gameScreen.clearImages();
    }

    /**
     * Any other gameType leaves stage and phase as they were; difficulty is only passed on to
     * mapScene at the end.
     */
    public final void startGame(byte difficulty, byte gameType, byte languageIndex)
    {
        this.difficulty = difficulty;
        this.gameType = gameType;
        state = 0;
        if(this.gameType == 2)
            stage = 0;
        else
        if(this.gameType == 1 || this.gameType == 0)
        {
            stage = 0;
            phase = 0;
        }
        this.languageIndex = languageIndex;
    }

    public final void step()
    {
        try
        {
            // Each game's final stage sets state 1; each later step then passes results[gameType],
            // failCount and lastStone to mapScene and switches the map screen, with this game as
            // the first argument.
            switch(state)
            {
            case 0:
                if(gameType == 0)
                {
                    runClockGame();
                    break;
                }
                if(gameType == 1)
                    runStoneGame();
                else
                if(gameType == 2)
                    runDragonGame();
                break;

            case 1:
                gameScreen.mapScene.applyChoiceEffect(difficulty, gameType, results[gameType], failCount, lastStone);
                gameScreen.mapScreen.switchTo(this, gameScreen.mapScene);
                break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            String str = exception.toString();
            graphics.drawString(str, 0, 10, 20);
        }
    }

    /**
     * Stage 0 loads assets and places the hazards. Stage 1 runs one frame per call until 360
     * frames pass or the ball is hit. Stage 2 holds the result image and frees the assets.
     */
    private void runDragonGame() throws Exception
    {
        if(stage == 0)
        {
            background = Image.createImage((new StringBuffer()).append("/dragonBG.png").toString());
            ball = Image.createImage((new StringBuffer()).append("/dragonBall.png").toString());
            ballX = 140;
            ballY = 100;
            ballWidth = ball.getWidth();
            ballHeight = ball.getHeight();
            fireballImage = Image.createImage((new StringBuffer()).append("/fireBall.png").toString());
            flameBigImage = Image.createImage((new StringBuffer()).append("/flameBig.png").toString());
            flameSmallImage = Image.createImage((new StringBuffer()).append("/flameSmall.png").toString());
            flameBigAnim = new SpriteFrames();
            flameBigAnim.load(new DataInputStream(getClass().getResourceAsStream("/flameBig.dat")));
            flameSmallAnim = new SpriteFrames();
            flameSmallAnim.load(new DataInputStream(getClass().getResourceAsStream("/flameSmall.dat")));
            fireX = new int[7];
            fireY = new int[7];
            for(int i = 0; i < 7; i++)
            {
                // Fireballs start at x 0 to 303 and y -239 to 0, above the view, so they come in
                // at different times.
                fireX[i] = Math.abs(random.nextInt() % 304);
                fireY[i] = -Math.abs(random.nextInt() % 240);
            }

            for(int i = 0; i < 4; i++)
                keys[i] = false;

            flameX = new int[10];
            flameY = new int[10];
            for(int i = 0; i < 10; i++)
            {
                flameX[i] = Math.abs(random.nextInt() % 304);
                // Small flames sit at y 185 to 194, along the bottom strip.
                flameY[i] = 185 + Math.abs(random.nextInt() % 10);
            }

            hit = false;
            tick = 0;
            stage = 1;
        } else
        if(stage == 1)
        {
            // The frame-count check comes before the hit check, so a hit set in frame 359 is
            // ignored and the game still counts as cleared.
            if(tick == 360)
            {
                resultImage = Image.createImage(clearImagePaths[languageIndex]);
                // Anchor 3 centres the image on (170,120).
                graphics.drawImage(resultImage, 170, 120, 3);
                results[2] = true;
                stage = 2;
                return;
            }
            if(hit)
            {
                failCount++;
                resultImage = Image.createImage(failImagePaths[languageIndex]);
                graphics.drawImage(resultImage, 170, 120, 3);
                results[2] = false;
                stage = 2;
                return;
            }
            graphics.drawImage(background, 0, 0, 20);
            // The ball sinks 2 every frame. Holding up moves it 14, a net 12 upward; holding down
            // adds 7, a net 9 downward. Each edge test runs before its move, so the ball can pass
            // an edge by up to one step.
            ballY += 2;
            if(keys[3] && ballX < screenWidth - ball.getWidth())
                ballX += 7;
            if(keys[2] && ballX > 0)
                ballX -= 7;
            if(keys[1] && ballY < screenHeight - ball.getHeight())
                ballY += 7;
            if(keys[0] && ballY > 0)
                ballY -= 14;
            graphics.drawImage(ball, ballX, ballY, 20);
            // Fireballs stay still for the first 60 frames, then fall 17 per frame and go back
            // above the screen once past screenHeight.
            if(tick > 60)
            {
                for(int i = 0; i < 7; i++)
                {
                    if(fireY[i] > screenHeight)
                    {
                        fireX[i] = Math.abs(random.nextInt() % 304);
                        fireY[i] = -Math.abs(random.nextInt() % 240);
                    } else
                    {
                        fireY[i] += 17;
                    }
                    // Fireballs at y -20 or less are still off the top, so they are neither drawn
                    // nor tested.
                    if(fireY[i] <= -20)
                        continue;
                    graphics.drawImage(fireballImage, fireX[i], fireY[i], 20);
                    int hitWidth = 3;
                    // The ball box is shrunk by 3 on each side, and only the fireball's band from
                    // half its height down to 8 above its bottom can hit.
                    if(ballX + hitWidth <= fireX[i] + fireballImage.getWidth() && ballX + ballWidth - hitWidth >= fireX[i] && ballY + hitWidth <= fireY[i] + fireballImage.getHeight() - 8 && ballY + ballHeight - hitWidth >= fireY[i] + fireballImage.getHeight() / 2)
                        hit = true;
                }

            }
            for(int i = 0; i < 10; i++)
                if((tick + i) % 6 == 0)
                {
                    flameX[i] = Math.abs(random.nextInt() % 288);
                    flameY[i] = 185 + Math.abs(random.nextInt() % 10);
                } else
                {
                    flameSmallAnim.drawFrame(graphics, flameSmallImage, flameX[i], flameY[i], false, false, flameSmallAnim.getCellIndex(0, (tick + i) % 6));
                    int hitRadius = 3;
                    // A flame hits when the shrunk ball overlaps x-10 to x+10 and the ball's
                    // bottom reaches 17 above the flame's y.
                    if(ballX + hitRadius <= flameX[i] + 10 && ballX + ballWidth - hitRadius >= flameX[i] - 10 && ballY + ballHeight - hitRadius >= flameY[i] - 17)
                        hit = true;
                }

            flameBigAnim.drawFrame(graphics, flameBigImage, 80, 240, false, false, flameBigAnim.getCellIndex(0, tick % 3));
            flameBigAnim.drawFrame(graphics, flameBigImage, 230, 240, false, false, flameBigAnim.getCellIndex(1, (tick + 2) % 3));
            // Letting the ball's bottom go below 180 also fails the game.
            if(ballY + ballHeight > 180)
                hit = true;
            tick++;
        } else
        if(stage == 2)
        {
            // Keeps the result image on screen for 2.5 seconds before the fields are cleared and
            // state 1 hands control back.
            Thread.sleep(2500L);
            background = null;
            resultImage = null;
            ball = null;
            fireballImage = null;
            flameBigImage = null;
            flameBigAnim = null;
            fireX = null;
            fireY = null;
            state = 1;
        }
    }

    /**
     * Stage 0 loads assets and resets counters, stage 1 draws the background once, stage 2 plays
     * rounds until a win or a failure, and stage 3 pauses and frees images. In each round, phase 0
     * picks a target and spins the dial over nine explosion frames, phase 1 spins while waiting
     * for the press, and phase 2 or 3 plays the hit or miss animation before a new round.
     */
    private void runClockGame() throws Exception
    {
        if(stage == 0)
        {
            background = Image.createImage((new StringBuffer()).append("/starBG.png").toString());
            card = Image.createImage((new StringBuffer()).append("/card.png").toString());
            clockImage = Image.createImage((new StringBuffer()).append("/clock.png").toString());
            explodeImage = Image.createImage((new StringBuffer()).append("/explode.png").toString());
            clockAnim = new SpriteFrames();
            clockAnim.load(new DataInputStream(getClass().getResourceAsStream("/clock.dat")));
            explodeAnim = new SpriteFrames();
            explodeAnim.load(new DataInputStream(getClass().getResourceAsStream("/explode.dat")));
            moves = 0;
            targetNumber = -1;
            currentNumber = 1;
            sequenceCount = 0;
            losses = 0;
            wins = 0;
            phase = 0;
            stage = 1;
        } else
        if(stage == 1)
        {
            graphics.drawImage(background, 0, 0, 20);
            stage = 2;
            phase = 0;
        } else
        if(stage == 2)
        {
            // Five correct stops win; 20 presses or 3 timeouts fail. Both checks run each step
            // before anything is drawn.
            if(wins == 5)
            {
                resultImage = Image.createImage(clearImagePaths[languageIndex]);
                graphics.drawImage(resultImage, 170, 120, 3);
                results[0] = true;
                stage = 3;
                return;
            }
            if(moves == 20 || losses == 3)
            {
                resultImage = Image.createImage(failImagePaths[languageIndex]);
                graphics.drawImage(resultImage, 170, 120, 3);
                results[0] = false;
                stage = 3;
                return;
            }
            if(phase == 0)
            {
                if(targetNumber == -1)
                {
                    // The absolute value of a remainder by 9 is 0 to 8, so the target is 1 to 9.
                    targetNumber = (byte)(Math.abs(random.nextInt() % 9) + 1);
                    currentNumber = 1;
                    explodeFrame = 0;
                }
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(0, 0));
                explodeAnim.drawFrame(graphics, explodeImage, 30, 35, false, false, explodeAnim.getCellIndex(0, explodeFrame));
                // Number n is drawn from row 1, cell n-1, so numbers 1 to 9 use cells 0 to 8.
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(1, currentNumber - 1));
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(3, 0));
                currentNumber = currentNumber != 9 ? (byte)(currentNumber + 1) : 1;
                // Nine phase-0 steps, with explodeFrame 0 to 8, pass before a press is accepted.
                if(explodeFrame == 8)
                {
                    explodeFrame = 0;
                    phase = 1;
                } else
                {
                    explodeFrame++;
                }
            } else
            if(phase == 1)
            {
                graphics.drawImage(background, 0, 0, 20);
                graphics.drawImage(card, 10, 10, 20);
                clockAnim.drawFrame(graphics, clockImage, 30, 45, false, false, clockAnim.getCellIndex(4, targetNumber - 1));
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(0, 0));
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(1, currentNumber - 1));
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(3, 0));
                // Each time 9 is shown counts as one full sweep; after ten sweeps with no press
                // the round becomes a loss and a new target is drawn.
                if(currentNumber == 9)
                {
                    sequenceCount++;
                    if(sequenceCount == 10)
                    {
                        sequenceCount = 0;
                        losses++;
                        targetNumber = -1;
                        animFrame = 0;
                        phase = 0;
                        return;
                    }
                }
                currentNumber = currentNumber != 9 ? (byte)(currentNumber + 1) : 1;
                Thread.sleep(20L);
            } else
            if(phase == 2)
            {
                Thread.sleep(100L);
                graphics.drawImage(card, 10, 10, 20);
                clockAnim.drawFrame(graphics, clockImage, 30, 45, false, false, clockAnim.getCellIndex(4, targetNumber - 1));
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(0, 0));
                // Row 4+n holds the hit animation for number n. animFrame runs 0 to 8, and %8
                // shows cell 0 again on the ninth step.
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(4 + currentNumber, animFrame % 8));
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(3, 0));
                if(animFrame == 8)
                {
                    targetNumber = -1;
                    animFrame = 0;
                    phase = 0;
                } else
                {
                    animFrame++;
                }
                Thread.sleep(20L);
            } else
            if(phase == 3)
            {
                Thread.sleep(100L);
                graphics.drawImage(card, 10, 10, 20);
                clockAnim.drawFrame(graphics, clockImage, 30, 45, false, false, clockAnim.getCellIndex(4, targetNumber - 1));
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(0, 0));
                // Miss animations use row 13+n with cells 0 to 5.
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(13 + currentNumber, animFrame));
                clockAnim.drawFrame(graphics, clockImage, 160, 130, false, false, clockAnim.getCellIndex(3, 0));
                if(animFrame == 5)
                {
                    targetNumber = -1;
                    animFrame = 0;
                    phase = 0;
                } else
                {
                    animFrame++;
                }
            }
            // Every stage-2 step ends with another 20 ms pause, on top of the sleeps inside each
            // phase.
            Thread.sleep(20L);
        } else
        if(stage == 3)
        {
            Thread.sleep(2500L);
            background = null;
            resultImage = null;
            card = null;
            clockImage = null;
            clockAnim = null;
            state = 1;
        }
    }

    /**
     * Stage 0 loads assets and sets a 24-unit timer, stage 1 plays until a win or a failure, and
     * stage 2 pauses and frees images. In phase 0 the four stones are shuffled and drawn again on
     * every step, so the player must press toward a slot while it shows the wanted type. Phase 1
     * blinks the picked stone for 18 steps, and phase 2 follows a mismatch.
     */
    private void runStoneGame() throws Exception
    {
        if(stage == 0)
        {
            background = Image.createImage((new StringBuffer()).append("/starBG.png").toString());
            stonesImage = Image.createImage((new StringBuffer()).append("/stones.png").toString());
            numbersImage = Image.createImage((new StringBuffer()).append("/numbers.png").toString());
            stonesAnim = new SpriteFrames();
            stonesAnim.load(new DataInputStream(getClass().getResourceAsStream("/stones.dat")));
            numberAnim = new SpriteFrames();
            numberAnim.load(new DataInputStream(getClass().getResourceAsStream("/number.dat")));
            stage = 1;
            moves = 0;
            lastStone = -1;
            matchCount = 0;
            tick = 0;
            timeLeft = 24;
        } else
        if(stage == 1)
        {
            // matchCount reaches 4 only at the end of the blink after a third match, so the win
            // shows after that animation.
            if(matchCount == 4)
            {
                resultImage = Image.createImage(clearImagePaths[languageIndex]);
                graphics.drawImage(resultImage, 170, 120, 3);
                results[1] = true;
                stage = 2;
                return;
            }
            // && binds tighter than ||: the game fails after 15 presses, or when time runs out
            // unless a third match is still blinking.
            if(moves == 15 || timeLeft == 0 && matchCount != 3)
            {
                resultImage = Image.createImage(failImagePaths[languageIndex]);
                graphics.drawImage(resultImage, 170, 120, 3);
                results[1] = false;
                stage = 2;
                return;
            }
            if(phase == 0)
            {
                Thread.sleep(100L);
                graphics.drawImage(background, 0, 0, 20);
                byte order[] = {
                    0, 1, 2, 3
                };
                boolean available[] = {
                    true, true, true, true
                };
                // shuffle: from a random start, take the next stone not yet placed
                for(int i = 0; i < 4; i++)
                {
                    // Each slot takes a random start and walks forward, wrapping from 3 to 0, to
                    // the first unused type, so order is always a permutation of 0 to 3. For
                    // example, a start of 2 with 2 used takes 3, or takes 0 if 3 is used too.
                    byte idx = (byte)Math.abs(random.nextInt() % 4);
                    do
                    {
                        if(available[idx])
                        {
                            available[idx] = false;
                            order[i] = idx;
                            break;
                        }
                        idx++;
                        if(idx == 4)
                            idx = 0;
                    } while(true);
                }

                // keyPressed is what sets phase to 1 here, so if a press landed during the shuffle
                // the new order is dropped and stoneOrder keeps the arrangement that was on
                // screen.
                if(phase == 1)
                    return;
                System.arraycopy(order, 0, stoneOrder, 0, order.length);
                for(int i = 0; i < 4; i++)
                    stonesAnim.drawFrame(graphics, stonesImage, stoneX[i], stoneY[i], false, false, stonesAnim.getCellIndex(0, stoneOrder[i]));

                // The top row shows one copy of the run's stone type for each match, spaced 22
                // apart.
                if(lastStone != -1)
                {
                    for(int i = 0; i < matchCount; i++)
                        stonesAnim.drawFrame(graphics, stonesImage, 40 + 22 * i, 10, false, false, stonesAnim.getCellIndex(0, lastStone));

                }
                // The tens digit is drawn only when timeLeft is 10 or more; for example, 24 draws
                // 2 and 4, and 7 draws only 7.
                if(timeLeft / 10 > 0)
                    numberAnim.drawFrame(graphics, numbersImage, 260, 30, false, false, numberAnim.getCellIndex(0, timeLeft / 10));
                numberAnim.drawFrame(graphics, numbersImage, 281, 30, false, false, numberAnim.getCellIndex(0, timeLeft % 10));
                tick++;
                // The timer advances only in phase 0, so it stands still during the blink.
                if(tick == 100)
                {
                    tick = 0;
                    timeLeft--;
                }
            } else
            if(phase == 1)
            {
                graphics.drawImage(background, 0, 0, 20);
                for(int i = 0; i < 4; i++)
                    if(selectedIndex != i || blinkCounter % 2 != 0)
                        stonesAnim.drawFrame(graphics, stonesImage, stoneX[i], stoneY[i], false, false, stonesAnim.getCellIndex(0, stoneOrder[i]));

                if(lastStone != -1)
                {
                    for(int i = 0; i < matchCount; i++)
                        stonesAnim.drawFrame(graphics, stonesImage, 40 + 22 * i, 10, false, false, stonesAnim.getCellIndex(0, lastStone));

                }
                numberAnim.drawFrame(graphics, numbersImage, 260, 30, false, false, numberAnim.getCellIndex(0, timeLeft / 10));
                numberAnim.drawFrame(graphics, numbersImage, 281, 30, false, false, numberAnim.getCellIndex(0, timeLeft % 10));
                blinkCounter++;
                if(blinkCounter == 18)
                {
                    blinkCounter = 0;
                    phase = 0;
                    // A third match becomes the count of 4 that the top of stage 1 treats as a
                    // win.
                    if(matchCount == 3)
                        matchCount++;
                }
            } else
            if(phase == 2)
                phase = 0;
        } else
        if(stage == 2)
        {
            Thread.sleep(2500L);
            background = null;
            resultImage = null;
            stonesImage = null;
            numbersImage = null;
            stonesAnim = null;
            numberAnim = null;
            state = 1;
        }
    }
}
