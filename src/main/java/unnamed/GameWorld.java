/*
 * Runs the game: update() and draw() switch on ImageBank.gameState, and changeState loads what a
 * state needs before setting it. In play, updateGame walks SpriteManager layers in a fixed order,
 * decorations in 1, the player in 3, skill sprites in 4, enemies in 5, hazards in 6, platforms in
 * 11 and doors, pickups and save points in 7, settling damage through the box test in intersects.
 * loadNextStep builds a stage over ten updates; stage scripts then run in state 28 through
 * ScriptRunner while the world keeps updating, and the public role methods act on sprites by
 * resource id. Progress goes to record 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

/**
 * GameWorld keeps all game state in instance fields and a few statics; the constructor stores
 * itself in instance, so getInstance returns the most recently built world.
 */
public final class GameWorld implements MapFileNames, Drawable, ActionTable, ResourceIndex, ScriptStep {
   /**
    * The Camera of the current stage, holding the map, tile images and collision tests. initStage
    * replaces it and loading step 0 clears it, so code reading it between those two steps sees
    * null.
    */
   public Camera level;
   /**
    * Instance used only for removeSprite; adding sprites and reading layers go through
    * SpriteManager's statics. initStage builds a new one for each stage.
    */
   private SpriteManager spriteManager;
   /**
    * The player sprite, bank 0. createPlayer sets it, and updateActors reloads it from layer 3
    * slot 0 on every update, so whatever sits in that slot is driven as the player.
    */
   private AnimatedSprite player;
   /**
    * Index of the current stage. It selects the Camera map, the row of
    * ResourceIndex.resourceGroups and MapFileNames.packFiles, and is the levelGroups index that
    * doors resolve to; stage-specific behaviour below tests it directly.
    */
   private int stageNumber;
   private Image sceneImage;
   private Image coverImage;
   private Image loadingImage;
   private Image seaImage;
   private Image waveImage;
   private Image waterImage;
   /**
    * Horizontal speed in px per update for walking and running jumps; walking uses dirX *
    * moveSpeed, so left is -10 and right 10.
    */
   private int moveSpeed;
   /**
    * Player attack; with defense it feeds the damage formula in playerAttackEnemies and skillHits.
    * A new game resets it to 50 and saveGame stores it.
    */
   private int attack;
   /**
    * Player defense. It is added into the damage the player deals; hits on the player always cost
    * a fixed hp amount in updatePlayer, whatever its value.
    */
   private int defense;
   /**
    * Current hp. updatePlayer subtracts 10 per hurt update, or 60 on stages 31 to 33, and 10 for a
    * fall below the map; state 6 switches to the game over screen once it is 0 or less. Pickups
    * cap it at maxHp.
    */
   private int hp;
   private int maxHp;
   /**
    * Current mp; each skill costs 20 unless onQiao. The check is mp > 0 before the cost, so with
    * 10 mp a skill still fires and leaves -10.
    */
   private int mp;
   private int maxMp;
   /**
    * Currency for the upgrade screen. Bank 30 reward effects add 100 or 200, and committing a row
    * on the upgrade screen subtracts pendingSoul.
    */
   private int soul;
   /**
    * Level and exp for each of the four upgrade rows, hp, mp, attack and defense, in that
    * menuIndex order. Exp stays in 0 to 1499 because every 1500 carries into one level. None of
    * these are in the save record.
    */
   private int hpLevel;
   private int hpExp;
   private int mpLevel;
   private int mpExp;
   private int attackLevel;
   private int attackExp;
   private int defenseLevel;
   private int defenseExp;
   private byte lastDirection;
   // slots of an enemy's stat array: 0 is attack
   private byte defenseIndex;
   /**
    * Slot of current hp in an enemy's stats array; playerAttackEnemies and skillHits subtract from
    * it and the death checks compare it with 0.
    */
   private static byte hpIndex = 2;
   /**
    * Slot of the starting hp, which initSpriteStats fills equal to the hpIndex slot.
    */
   private static byte maxHpIndex = 3;
   /**
    * Slot of the cooldown base. An enemy that attacks sets its cooldown to this value times 10
    * (times 5 for the bank 56 close attack), and cooldown falls by 1 per update.
    */
   private static byte cooldownIndex = 4;
   /**
    * Length of every stats array, one more than the highest slot.
    */
   private static byte extraCount = 5;
   /**
    * True from the moment changeState(28) builds a ScriptRunner until update sees the runner
    * finish. While set, player keys are ignored, followPlayer leaves the camera alone, the bosses
    * skip their decisions and no second runner can be built.
    */
   public static boolean scriptRunning;
   /**
    * Set by the constructor; getInstance returns it.
    */
   private static GameWorld instance;
   private Image frameImage;
   private Image nameFrameImage;
   /**
    * Number of the next script. checkScriptTrigger compares it with the stage to decide whether a
    * script starts, and state 28 adds one when a script finishes. It is saved, so a loaded game
    * resumes with the same pending script.
    */
   private int scriptNum;
   /**
    * Checkpoint used when the player falls below the map. It starts at the player's entry
    * position, moves to each touched bank 27 sprite and, on stages 7 and 8, travels with the
    * moving platform.
    */
   private int respawnX;
   private int respawnY;
   /**
    * Set while a bank 33 bridge is carrying the player; turnToward and chasePlayer refuse to act
    * while it holds.
    */
   private boolean bridgeMoving;
   /**
    * True while the player is above a bank 33 platform. Skills then cost no mp and bank 51 enemies
    * do not engage.
    */
   private boolean onQiao;
   /**
    * 0 until a save point is touched, then 1 with saveMessageTimer at 30, which drawSaveHint
    * counts down once per frame. It goes back to 0 only when a door is used, so touching save
    * points saves only once until the next door.
    */
   private byte saveMessageState;
   private int saveMessageTimer;
   /**
    * Story flags kept in the save record. gotLingzhi hides the bank 41 sprite on later visits and
    * unlocks door 42 on stage 13; killedGuiFuZi unlocks door 24 on stage 10.
    */
   private boolean gotLingzhi;
   private boolean killedGuiFuZi;
   /**
    * Counts updates on which the player overlaps a bank 24 sprite; the 15th hurts and clears it.
    * It is not cleared when contact ends, so separate touches add up.
    */
   private byte hitCount;
   /**
    * Direction input, -1, 0 or 1 per axis. readDirectionKeys sets it from keys, and moveRole sets
    * it during scripts while key reading is off; updatePlayer turns it into walking and jumping.
    */
   private int dirX;
   private int dirY;
   /**
    * comboCount counts updates with the attack key held during an attack; 3 or more at the end of
    * the attack starts a finisher. comboTimer ages it out.
    */
   private byte comboCount;
   private byte comboTimer;
   /**
    * Updates spent idle in action 0 or 1; over 100 restarts the long idle, action 1.
    */
   private int idleTimer;
   /**
    * Toggled by key mask 1 while idle; it picks action 10 instead of a random one of 7 to 9 when
    * attacking, and HUD animation 1 instead of 2.
    */
   private boolean weaponMode;
   /**
    * Set by the up key during a jump. While set, jump frame 2 rises instead of falls, and a jump
    * animation that ends on frame 2 goes into the double jump, action 6. Falling clears it.
    */
   private boolean jumpHold;
   /**
    * When set, a jump carries the player 10 px per update in the facing direction; key mask 10
    * while idle or pressing up while walking sets it.
    */
   private boolean runningFlag;
   /**
    * Pool of two hit sprites, bank 38, made by loadStage. spawnEffect takes the first hidden one
    * and drawEffects hides it again when its animation ends.
    */
   private AnimatedSprite[] effectSprites;
   /**
    * Colours passed to Camera.startFade for the screen flash of the finisher and of the bank 36
    * burst.
    */
   private int[] flashColors;
   /**
    * Number of bank 43 waves in the current chain. The bank 54 close attack sets it to 1 with the
    * first wave, each wave on frame 2 adds the next until it reaches 4, and the wave that ends
    * with it at 4 returns the boss to idle and clears it.
    */
   private int attackCount;
   /**
    * Shared across all enemies: every 6th overlap of the player's box 2 with an enemy lands a hit
    * on that enemy.
    */
   private int hitCounter;
   /**
    * Static throttle for contact damage: every 15th overlap of any attacking enemy with the player
    * hurts once, however many enemies touch.
    */
   private static int hitCounterShared;
   /**
    * Action the bank 55 boss plays for its next attack. Entering action 1 sets it to 2, action 2
    * sets 3 and action 3 sets 1, so the attacks cycle 1, 2, 3.
    */
   private int bossPhase;
   /**
    * Splash timeline counter advanced once per draw in state 1; starting at -12 gives 12 frames of
    * the first splash image before the animation proper.
    */
   private byte startAnimTick;
   /**
    * Splash frames loaded from /0.png to /10.png and released at tick 45.
    */
   private Image[] startImages;
   /**
    * pendingSoul is soul assigned on the upgrade screen but not yet spent. previewLevel and
    * previewExp hold the previewed level and exp; a previewLevel of 0 means no preview.
    */
   private int pendingSoul;
   private int previewLevel;
   private int previewExp;
   /**
    * Loading progress: loadNextStep runs step loadStep and advances it, and loading completes once
    * it reaches loadSteps. The loading bar fills by loadStep / loadSteps.
    */
   private int loadStep;
   private int loadSteps;
   /**
    * HUD animation; the hp and mp bars are drawn only while it is on frame 10.
    */
   private AnimatedSprite hudSprite;
   private AnimatedSprite menuIcon;
   private Image uiBarImage;
   /**
    * Digit strips for drawNumber. Each string lists the glyphs of its strip in order, so a
    * character's index times the cell width gives its column; slashDigits adds a backslash cell
    * used as the separator in exp readouts.
    */
   private Image redDigitsImage;
   private Image whiteDigitsImage;
   private String slashDigits;
   private String digits;
   private AnimatedSprite titleSprite;
   /**
    * Selected title entry, 0 to 5: new game, continue, more games, help, about, exit, as update
    * handles them. It also picks the frame of title animation 13.
    */
   private byte menuState;
   private String aboutText;
   private String helpText;
   /**
    * Vertical offset of the about and help text in px; the draw methods lower it by 1 per frame
    * when the text is long and wrap it to 0 once it has scrolled out.
    */
   private int aboutScroll;
   private int helpScroll;
   private Image infoImage;
   private AnimatedSprite infoCursor;
   /**
    * Id of the door just used; loading step 3 places the player at the door whose subPhase matches
    * it.
    */
   private int tempDoor;
   // door ids grouped by the stage they lead to
   private byte[][] levelGroups;
   /**
    * Scroll offset shared by every drawWaveBand call, from 0 up to the wave image width.
    */
   private int waveFrame;
   /**
    * Selected upgrade row, 0 hp, 1 mp, 2 attack, 3 defense; the cursor in drawInfo follows it.
    */
   private int menuIndex;
   /**
    * Whether record 0 is known to exist; loadGame sets it from the read and saveGame sets it true.
    * A new game asks for confirmation only when it holds.
    */
   private boolean hasSave;
   private String[] menuItems;
   /**
    * Selected pause entry. The value 11 marks that help was opened from the pause menu, so leaving
    * help returns there; it is then set to 1, the help entry.
    */
   private int menuSel;
   /**
    * Runner of the current script, built by changeState(28).
    */
   private ScriptRunner scriptRunner;
   public boolean enabled;
   private String pendingMessage;
   /**
    * Queue of strings shown in state 28; drawMessage shows the first and updateMessage removes it.
    * messageTimer counts the frames the first one has been drawn.
    */
   public Vector messages;
   public byte messageTimer;

   /**
    * Sets starting values: 200 hp and mp, 50 attack and soul, every upgrade level at 1. The splash
    * images are loaded here because draw state 1 uses them.
    */
   public GameWorld()
   {
      stageNumber = 0;
      moveSpeed = 10;
      attack = 50;
      defense = 10;
      hp = 200;
      maxHp = 200;
      mp = 200;
      maxMp = 200;
      soul = 50;
      hpLevel = 1;
      hpExp = 0;
      mpLevel = 1;
      mpExp = 0;
      attackLevel = 1;
      attackExp = 0;
      defenseLevel = 1;
      defenseExp = 0;
      lastDirection = 0;
      defenseIndex = 1;
      frameImage = null;
      nameFrameImage = null;
      scriptNum = 0;
      respawnX = 0;
      respawnY = 0;
      bridgeMoving = false;
      onQiao = false;
      saveMessageState = 0;
      saveMessageTimer = 0;
      hitCount = 0;
      dirX = 0;
      dirY = 0;
      comboCount = 0;
      comboTimer = 0;
      idleTimer = 0;
      weaponMode = false;
      jumpHold = false;
      runningFlag = false;
      flashColors = new int[] { 0xff000000, 0xffffffff };
      attackCount = 0;
      bossPhase = 1;
      startAnimTick = -12;
      startImages = new Image[11];
      pendingSoul = 0;
      previewLevel = 0;
      previewExp = 0;
      loadStep = 0;
      loadSteps = 10;
      slashDigits = "1234567890\\";
      digits = "1234567890";
      menuState = 0;
      aboutText = "示例游戏工作室\n客服电话:\n000-0000-0000\n邮箱:\nservice@mail.example";
      helpText = "操作说明：\n方向上键上跳，连续两次二段跳跃\n方向左，右键左移右移\n左，右软键确认，返回\n中心键攻击\n4 6键左右移动 1 3键左右斜跳\n2键上跳\n0键更换武器\n连续按两下1或2或3是二段跳\n5键攻击\n7,8,9键为技能键\n";
      aboutScroll = 18;
      helpScroll = 18;
      tempDoor = 0;
      levelGroups = new byte[][] { { 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 }, { 10, 11 }, { 12, 13 }, { 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21, 23 }, { 24, 25 }, { 26, 27 }, { 28, 29, 41 }, { 42, 43 }, { 44, 45 }, { 46, 47 }, { 48, 49 }, { 50, 51 }, { 30, 31 }, { 32, 33 }, { 34, 35 }, { 36, 37 }, { 38, 39 }, { 40 }, { 53, 54 }, { 55, 56 }, { 57, 58 }, { 59, 60 }, { 61, 62 }, { 63, 64 }, { 22 }, { 52 }, { 65 } };
      waveFrame = 0;
      menuIndex = 3;
      menuItems = new String[] { "返回游戏", "游戏帮助", "返回主菜单" };
      menuSel = 0;
      enabled = false;
      pendingMessage = null;
      messages = new Vector();
      messageTimer = -2;
      instance = this;

      // A missing image is printed and its slot left null; draw state 1 catches the resulting
      // exception and skips the rest of that frame.
      for(int i = 0; i < startImages.length; i++)
         try {
            startImages[i] = Image.createImage("/" + i + ".png");
         }
         catch(IOException ioexception) {
            ioexception.printStackTrace();
         }

   }

   public static GameWorld getInstance()
   {
      return instance;
   }

   /**
    * Draws a dialog frame. Type 1 draws the whole frame image at x, y. Type 0 draws a stretchable
    * name frame: the first 30 px of the image, then segments copies 20 px apart, so with 2
    * segments the strip ends at x + 40 + imageWidth. Images load on first use and the clip is
    * reset to the 240 x 320 screen afterwards.
    */
   public final void drawFrame(int type, Graphics graphics, int x, int y, int segments)
   {
      if(type == 0 ? nameFrameImage == null : frameImage == null) {
         try {
            if(type == 0)
               nameFrameImage = Image.createImage("/nameFrme.png");
            else
               frameImage = Image.createImage("/framImage.png");
         }
         catch(IOException ioexception) {
            ioexception.printStackTrace();
         }
      }
      if(type == 1) {
         graphics.drawImage(frameImage, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      graphics.setClip(x, y, 30, nameFrameImage.getHeight());
      graphics.drawImage(nameFrameImage, x, y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
      for(int i = 0; i < segments; i++) {
         // Each segment's clip starts 29 px + 20 px per step in; drawing the image 9 px left of
         // that shows it from column 9, leaving out the left cap.
         graphics.setClip(x + 29 + i * 20, y, nameFrameImage.getWidth() - 9, nameFrameImage.getHeight());
         graphics.drawImage(nameFrameImage, x - 9 + 29 + i * 20, y, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 240, 320);
      }
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Starts script i: records it in scriptNum, resets the loading counter and enters state 28,
    * which builds the runner unless one is already running. Called from loading step 5, this
    * leaves state 12 before it completes, so the script plays before normal play begins.
    */
   private void loadScript(int i)
   {
      scriptNum = (short) i;
      System.out.println("加载脚本号：" + i);
      loadStep = 0;
      changeState(28);
   }

   /**
    * Fills a fresh stats array for an enemy bank: attack in slot 0, then defense, hp, max hp and
    * cooldown base. Banks outside 48 to 56 keep all five slots at 0. Example: bank 52 has cooldown
    * base 2, so it waits 20 updates between attacks.
    */
   private void initSpriteStats(AnimatedSprite sprite)
   {
      sprite.stats = new int[extraCount];
      switch(sprite.resourceId) {
         case 48:
            sprite.stats[0] = 20;
            sprite.stats[defenseIndex] = 0;
            sprite.stats[hpIndex] = 100;
            sprite.stats[maxHpIndex] = 100;
            sprite.stats[cooldownIndex] = 2;
            return;

         case 49:
            sprite.stats[0] = 50;
            sprite.stats[defenseIndex] = 10;
            sprite.stats[hpIndex] = 100;
            sprite.stats[maxHpIndex] = 100;
            sprite.stats[cooldownIndex] = 3;
            return;

         case 50:
            sprite.stats[0] = 50;
            sprite.stats[defenseIndex] = 20;
            sprite.stats[hpIndex] = 200;
            sprite.stats[maxHpIndex] = 200;
            sprite.stats[cooldownIndex] = 5;
            return;

         case 51:
            sprite.stats[0] = 30;
            sprite.stats[defenseIndex] = 15;
            sprite.stats[hpIndex] = 100;
            sprite.stats[maxHpIndex] = 100;
            sprite.stats[cooldownIndex] = 3;
            return;

         case 52:
            sprite.stats[0] = 20;
            sprite.stats[defenseIndex] = 5;
            sprite.stats[hpIndex] = 20;
            sprite.stats[maxHpIndex] = 20;
            sprite.stats[cooldownIndex] = 2;
            return;

         case 53:
            sprite.stats[0] = 30;
            sprite.stats[defenseIndex] = 10;
            sprite.stats[hpIndex] = 50;
            sprite.stats[maxHpIndex] = 50;
            sprite.stats[cooldownIndex] = 2;
            return;

         case 54:
            sprite.stats[0] = 60;
            sprite.stats[defenseIndex] = 10;
            sprite.stats[hpIndex] = 500;
            sprite.stats[maxHpIndex] = 500;
            sprite.stats[cooldownIndex] = 4;
            return;

         case 55:
            sprite.stats[0] = 80;
            sprite.stats[defenseIndex] = 20;
            sprite.stats[hpIndex] = 500;
            sprite.stats[maxHpIndex] = 500;
            sprite.stats[cooldownIndex] = 4;
            return;

         case 56:
            sprite.stats[0] = 100;
            sprite.stats[defenseIndex] = 10;
            sprite.stats[hpIndex] = 500;
            sprite.stats[maxHpIndex] = 500;
            sprite.stats[cooldownIndex] = 4;
            break;

         default:
            break;
      }
   }

   /**
    * Builds the stage: a new Camera for stageNumber, sea images for stages 7 to 9, a fresh
    * SpriteManager, then one sprite per map entry through spawnLevelSprite. Returns true in every
    * case.
    */
   private boolean initStage()
   {
      if(level != null)
         level = null;
      level = new Camera(stageNumber);
      if(stageNumber == 7 || stageNumber == 8 || stageNumber == 9)
         try {
            seaImage = Image.createImage("/haishui.png");
            waveImage = Image.createImage("/hailang.png");
            waterImage = Image.createImage("/shui.png");
         }
         catch(IOException ioexception) {
            ioexception.printStackTrace();
         }
      level.enableFollow(120, 160, 60, 80);
      spriteManager = new SpriteManager();
      for(int i = Camera.spriteTypes.length - 1; i >= 0;)
         spawnLevelSprite(i--, true);

      // The hidden bank 35 sprite in layer 4 is the finisher flash: action 12 frame 1 moves it to
      // the player and shows it, and updateActors hides it after one play. It is created at the
      // player's position, so the map needs its player entry for that position to belong to the
      // new stage.
      AnimatedSprite sprite;
      (sprite = AnimatedSprite.create(35, player.x, player.y, (byte)2)).setAction(0, 0);
      sprite.visible = false;
      SpriteManager.addSprite(4, sprite);
      return true;
   }

   /**
    * Builds the sprite for Camera.spriteTypes[i] according to its name. For decorations and the
    * player, group 8 means facing 0 and any other group means facing 1. Enemies keep their spawn
    * point in homeX and homeY as the home position for patrol.
    */
   private boolean spawnLevelSprite(int i, boolean flag)
   {
      if(Camera.spriteTypes[i].name.equals("zhujue")){
         System.out.println("加载乌鸦！！！！！！！！");

         // Besides creating the player, this entry seeds the checkpoint, widens the box to 18 and
         // also puts the player in layer 3, where updateActors reads it.
         createPlayer(0, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)2);
         respawnX = Camera.spriteTypes[i].posX;
         respawnY = Camera.spriteTypes[i].posY;
         player.boxWidth = 18;
         SpriteManager.addSprite(3, player);
         setAction(player, 0);
      } else
      if(Camera.spriteTypes[i].name.equals("wuya")){
         // Enemy entries share one pattern: create the bank at the entry position, keep that
         // position as home for patrol, add to layer 5, start the entry's action and fill stats.
         // The bank 54 and 55 bosses are created with mode 1, the others with mode 2.
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(52, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)2)).homeX = Camera.spriteTypes[i].posX;
         sprite.homeY = Camera.spriteTypes[i].posY;
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         initSpriteStats(sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("jianxia")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(48, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)2)).homeX = Camera.spriteTypes[i].posX;
         sprite.homeY = Camera.spriteTypes[i].posY;
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         initSpriteStats(sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("niu")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(50, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)2)).homeX = Camera.spriteTypes[i].posX;
         sprite.homeY = Camera.spriteTypes[i].posY;
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         initSpriteStats(sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("feijianxia")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(49, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)2)).homeX = Camera.spriteTypes[i].posX;
         sprite.homeY = Camera.spriteTypes[i].posY;
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         initSpriteStats(sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("fushi")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(53, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)2)).homeX = Camera.spriteTypes[i].posX;
         sprite.homeY = Camera.spriteTypes[i].posY;
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         initSpriteStats(sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("kulouguai")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(51, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)2)).homeX = Camera.spriteTypes[i].posX;
         sprite.homeY = Camera.spriteTypes[i].posY;
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         initSpriteStats(sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("BOSS1")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(54, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)1)).homeX = Camera.spriteTypes[i].posX;
         sprite.homeY = Camera.spriteTypes[i].posY;
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         initSpriteStats(sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("BOSS2")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(55, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)1)).homeX = Camera.spriteTypes[i].posX;
         sprite.homeY = Camera.spriteTypes[i].posY;
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         initSpriteStats(sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("BOSS3")){
         // On stage 33 this boss spawns 5 px higher, while homeY keeps the unshifted y.
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(56, Camera.spriteTypes[i].posX, stageNumber != 33 ? Camera.spriteTypes[i].posY : Camera.spriteTypes[i].posY - 5, (byte)2)).homeX = Camera.spriteTypes[i].posX;
         sprite.homeY = Camera.spriteTypes[i].posY;
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         initSpriteStats(sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("gunshi")){
         // Bank 45 goes to the hazard layer 6, so touching it hurts; updateActors drops and rolls
         // it.
         AnimatedSprite sprite = AnimatedSprite.create(45, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)1);
         SpriteManager.addSprite(6, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("diaoqiao")){
         // Banks 33 and 34 go to layer 11, where updateGame attaches the player to them and moves
         // them as platforms.
         AnimatedSprite sprite = AnimatedSprite.create(33, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)1);
         SpriteManager.addSprite(11, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("jingyu")){
         AnimatedSprite sprite = AnimatedSprite.create(34, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)1);
         SpriteManager.addSprite(11, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         System.out.println("创建鲸鱼成功。。。");
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("chuansongmen")){
         // kind goes to subPhase and variant to phase; updateItems and updateActors read phase,
         // loading step 3 reads subPhase.
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(25, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)2)).subPhase = Camera.spriteTypes[i].kind;
         sprite.phase = Camera.spriteTypes[i].variant;
         SpriteManager.addSprite(7, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("cunchudian")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(26, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)1)).visible = true;
         SpriteManager.addSprite(7, sprite);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("yinxingcunchu")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(27, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)2)).visible = false;
         SpriteManager.addSprite(7, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("guangyun")){
         AnimatedSprite sprite;
         (sprite = AnimatedSprite.create(40, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)1)).visible = true;
         SpriteManager.addSprite(7, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("lingzhi")){
         // Bank 41 starts hidden once gotLingzhi is set, so it does not show again when the stage
         // is loaded later.
         AnimatedSprite sprite = AnimatedSprite.create(41, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, (byte)1);
         if(gotLingzhi)
            sprite.visible = false;
         else
            sprite.visible = true;
         SpriteManager.addSprite(7, sprite);
         sprite.setAction(Camera.getEntryAction(i), 0);
         return true;
      } else
      if(Camera.spriteTypes[i].name.equals("ls"))
         spawnSprite(4, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, Camera.spriteTypes[i].group != 8 ? 1 : 0, (byte)3, Camera.spriteTypes[i].kind);
      else
      if(Camera.spriteTypes[i].name.equals("c1"))
         spawnSprite(5, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("c2"))
         spawnSprite(6, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("c3"))
         spawnSprite(7, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("c4"))
         spawnSprite(8, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("tree1"))
         spawnSprite(9, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("tree2"))
         spawnSprite(10, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("tree3"))
         spawnSprite(11, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("tree4"))
         spawnSprite(12, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("tree5"))
         spawnSprite(13, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("shitou")){
         spawnSprite(14, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
         System.out.println("创建石头");
      } else
      if(Camera.spriteTypes[i].name.equals("dingban"))
         spawnSprite(24, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("gui"))
         spawnSprite(15, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("deng"))
         spawnSprite(17, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("ren"))
         spawnSprite(16, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("shi1"))
         spawnSprite(18, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("shi2"))
         spawnSprite(19, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("tou1"))
         spawnSprite(20, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("tou2"))
         spawnSprite(21, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("gudui"))
         spawnSprite(23, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      else
      if(Camera.spriteTypes[i].name.equals("tishipai"))
         spawnSprite(22, Camera.spriteTypes[i].posX, Camera.spriteTypes[i].posY, 0, Camera.spriteTypes[i].group != 8 ? (byte)1 : (byte)0, (byte)0);
      // Only the player and the decoration names that fall through reach this line. Every branch
      // that returns above leaves its entry in Camera.spriteTypes. Callers walk the indices downward,
      // so removing entry i does not shift entries still to be visited.
      Camera.spriteTypes = Camera.removeSpriteType(Camera.spriteTypes, i, -1);
      return true;
   }

   /**
    * Creates one layer 1 decoration of bank type. A facing of 1 turns the sprite, and data gets
    * three zeroed shorts. Any exception is swallowed, and one thrown before addSprite leaves the
    * sprite out of the layer.
    */
   private final void spawnSprite(int type, int x, int y, int animation, byte facing, byte mode)
   {
      AnimatedSprite sprite = AnimatedSprite.create(type, x, y, mode);
      try {
         if(facing == 1)
            sprite.turn(1);
         sprite.velocityY = 0;
         sprite.setAction(animation, 0);
         sprite.data = new short[3];
         SpriteManager.addSprite(1, sprite);
      }
      catch(Exception exception) {
         return;
      }
   }

   /**
    * Creates the player from bank 0 at x, y with four zeroed data slots and a 10 x 40 box, puts it
    * in layer 8 and stores it in player.
    */
   private final void createPlayer(int id, int x, int y, byte facing, byte mode)
   {
      AnimatedSprite sprite;
      (sprite = AnimatedSprite.create(0, x, y, (byte)2)).data = new short[4];
      sprite.data[0] = 0;
      sprite.data[1] = 0;
      sprite.data[2] = 0;
      sprite.data[3] = 0;
      player = sprite;
      player.setBoxSize(10, 40);
      SpriteManager.addSprite(8, sprite);
   }

   /**
    * Loads all images a stage needs into ImageBank. Every slot is cleared first, then each
    * resource index listed for the stage is filled from its pak file, one image per entry, with
    * Tools.pakData after openPak giving the count. Stage 34, used for the title, has no tile pack
    * and returns before touching level; other stages need level from initStage, since their tile
    * pack goes into level.tileImages. Any failure is printed and ends loading, leaving later
    * groups empty.
    */
   private final void loadStageResources(int stage)
   {
      try {
         for(int i = ImageBank.images.length - 1; i >= 0; i--) {
            ImageBank.images[i] = null;
         }
         for(int i = 0; i < ResourceIndex.resourceGroups[stage].length; i++) {
            Tools.openPak("/" + ResourceIndex.resourceNames[ResourceIndex.resourceGroups[stage][i]] + ".pak");
            ImageBank.images[ResourceIndex.resourceGroups[stage][i]] = new Image[Tools.pakData.length];
            for(int j = 0; j < Tools.pakData.length; j++)
               ImageBank.images[ResourceIndex.resourceGroups[stage][i]][j] = Tools.pakImage(j);
            Tools.closePak();
         }
         if(stage == 34)
            return;
         Tools.openPak("/" + MapFileNames.packFiles[stage]);
         level.tileImages = new Image[Tools.pakData.length];
         for(int i = 0; i < level.tileImages.length; i++) {
            level.tileImages[i] = Tools.pakImage(i);
         }
         Tools.closePak();
      }
      catch(Exception exception) {
         exception.printStackTrace();
      }
      // Runs after the old images were dropped and the new ones loaded, asking the VM to collect
      // what was released.
      System.gc();
   }

   /**
    * Updates layer 7 each update: doors, pickups and the reward effects pickups turn into. The
    * walk goes from the last sprite down.
    */
   private final void updateItems()
   {
      int length = SpriteManager.layers[7].length;
      while(--length >= 0) {
         AnimatedSprite sprite = SpriteManager.layers[7][length];
         switch(sprite.resourceId) {
            case 25:
               // A door is shown only while within 30 px of the 240 px screen span, and becomes
               // visible again only when the player is more than 35 px away horizontally, so a
               // door the player just arrived on stays hidden while they stand on it. Example:
               // with cameraX 100 a door at x 390 is past 370 and hidden.
               if(sprite.x >= Camera.cameraX - 30 && sprite.x <= Camera.cameraX + 240 + 30) {
                  if(Math.abs(sprite.x - player.x) > 35 && !sprite.visible)
                     sprite.visible = true;
               } else
                  sprite.visible = false;
               sprite.playLoop();
               // On stages 31 to 33 doors stay hidden while layer 5 holds enemies; once it is empty
               // the range rule above shows them, so a boss falling at a door does not fire it.
               if(stageNumber == 31 || stageNumber == 32 || stageNumber == 33) {
                  if(SpriteManager.layers[5].length != 0)
                     sprite.visible = false;
               }
               // Door 42 on stage 13 leads to stage 14, because group 14 holds 42 and 43. It stays
               // hidden until gotLingzhi is set, then the range rule above shows it.
               if(stageNumber == 13 && sprite.phase == 42 && stageForDoor(sprite.phase) == 14) {
                  if(!gotLingzhi)
                     sprite.visible = false;
               }
               // Door 24 on stage 10 leads to stage 11, because group 11 holds 24 and 25. It stays
               // hidden until killedGuiFuZi is set by the bank 54 death in updateEnemy, then the range
               // rule above shows it.
               if(stageNumber == 10 && sprite.phase == 24 && stageForDoor(sprite.phase) == 11) {
                  if(!killedGuiFuZi)
                     sprite.visible = false;
               }
               continue;

            // Pickups drift toward the player and turn into a reward effect on contact; see
            // updatePickup.
            case 28:
               updatePickup(sprite);
               continue;

            case 29:
               updatePickup(sprite);
               continue;

            case 30:
               // Phase 1, which comes from a bank 28 pickup, gives 200 soul; otherwise 100.
               if(sprite.playOnce()) {
                  if(sprite.phase == 1)
                     soul += 200;
                  else
                     soul += 100;
                  spriteManager.removeSprite(sprite);
               }
               continue;

            // Bank 31 restores hp once its animation ends, capped at maxHp: with hp 195 and maxHp
            // 200 a phase 1 effect gives 200, not 215.
            case 31:
               if(sprite.playOnce()) {
                  if(sprite.phase == 1)
                     hp = hp + 20 > maxHp ? maxHp : hp + 20;
                  else
                     hp = hp + 10 > maxHp ? maxHp : hp + 10;
                  spriteManager.removeSprite(sprite);
               }
               continue;

            // Bank 32 does the same for mp: 20 for phase 1, otherwise 10.
            case 32:
               if(sprite.playOnce()) {
                  if(sprite.phase == 1)
                     mp = mp + 20 > maxMp ? maxMp : mp + 20;
                  else
                     mp = mp + 10 > maxMp ? maxMp : mp + 10;
                  spriteManager.removeSprite(sprite);
               }
               continue;

            default:
               continue;
         }
      }
   }

   /**
    * True when any enemy's y lies strictly between min and max; an empty enemy layer gives false.
    * updateGame uses it to test y bands along the bridge path.
    */
   private boolean enemyBetween(int min, int max)
   {
      for(int i = SpriteManager.layers[5].length - 1; i >= 0; i--) {
         if(SpriteManager.layers[5][i].y > min && SpriteManager.layers[5][i].y < max)
            return true;
      }
      return false;
   }

   /**
    * Turns the sprite to face the sign of direction; 0 leaves it unchanged. Turning is refused
    * while bridgeMoving. Returns whether the sprite turned.
    */
   private final boolean turnToward(AnimatedSprite sprite, int direction)
   {
      if(direction != 0 && (sprite.facing == 0 && direction < 0 || sprite.facing == 1 && direction > 0) && !bridgeMoving) {
         sprite.turn(1);
         return true;
      }
      return false;
   }

   /**
    * Shows the save notice while the timer is positive; the timer counts down here, once per drawn
    * frame, so it lasts 30 frames. The state stays 1 afterwards, which blocks further saves until
    * a door resets it.
    */
   private void drawSaveHint(Graphics graphics)
   {
      if(saveMessageState == 1 && saveMessageTimer > 0) {
         saveMessageTimer--;
         graphics.setColor(0);
         graphics.fillRect(0, 160, 240, graphics.getFont().getHeight() + 4);
         graphics.setColor(0xffffff);
         graphics.drawString("存储成功！", 120, 162, Graphics.HCENTER | Graphics.TOP);
      }
   }

   /**
    * One update of every active sprite in a fixed order: the player, skill sprites, enemies,
    * hazards, then contacts with layer 7, layer 1 spikes and finally the three damage passes.
    * updateGame calls it between decorations and platforms.
    */
   private void updateActors()
   {
      // Whatever sits in layer 3 slot 0 is driven as the player.
      player = SpriteManager.layers[3][0];
      updatePlayer(player);
      for(int i = 0; i < SpriteManager.layers[4].length; i++) {
         AnimatedSprite sprite;
         switch((sprite = SpriteManager.layers[4][i]).resourceId) {
            case 35:
               // The finisher flash hides itself after one play and resets to action 0, ready for
               // the next finisher.
               if(sprite.visible && sprite.playOnce()) {
                  sprite.visible = false;
                  sprite.setAction(0, 0);
               }
               break;

            case 36:
               switch(sprite.action) {
                  // Action 0 is the thrown bolt: it moves by its own velocity and is removed after
                  // one play.
                  case 0:
                     if(sprite.playOnce())
                        spriteManager.removeSprite(sprite);
                     sprite.applyVelocity();
                     continue;

                  // At frame 2, action 1 of bank 36 flashes the screen with flashColors. When it
                  // ends, the player returns to idle.
                  case 1:
                     if(sprite.frameIndex == 2)
                        level.startFade(20, 0, 0, 240, 320, flashColors);
                     if(sprite.playOnce()) {
                        setAction(player, 0);
                        spriteManager.removeSprite(sprite);
                     }
                     continue;

                  default:
                     continue;
               }

            // Bank 37 ends the action 15 skill: when it finishes the player drops into action 4.
            case 37:
               if(sprite.playOnce()) {
                  setAction(player, 4);
                  spriteManager.removeSprite(sprite);
               }
               break;

            default:
               break;
         }
      }
      for(int i = 0; i < SpriteManager.layers[5].length; i++)
         updateEnemy(SpriteManager.layers[5][i]);

      for(int i = 0; i < SpriteManager.layers[6].length; i++) {
         AnimatedSprite sprite;
         switch((sprite = SpriteManager.layers[6][i]).resourceId) {
            // Bank 42, the bank 54 long shot, flies 10 px per update in its facing. Once more than
            // 60 px off either screen edge it is removed and every bank 54 boss returns to idle,
            // ending the boss's held action 2. Example: with cameraX 0 a shot at x 301 is removed.
            case 42:
               sprite.velocityX = sprite.facing == 0 ? -10 : 10;
               sprite.applyVelocity();
               if(sprite.x >= Camera.cameraX - 60 && sprite.x <= Camera.cameraX + 240 + 60)
                  break;
               spriteManager.removeSprite(sprite);
               for(int j = 0; j < SpriteManager.layers[5].length; j++) {
                  AnimatedSprite boss;
                  if((boss = SpriteManager.layers[5][j]).resourceId == 54)
                     boss.setAction(0, 0);
               }
               break;

            // Bank 43 waves chain: on frame 2 each wave places a new one 50 px further in its
            // facing while attackCount is below 4, and attackCount starts at 1 with the first
            // wave, so with one update per frame a close attack yields four waves.
            case 43:
               if(sprite.playOnce()) {
                  spriteManager.removeSprite(sprite);
                  if(attackCount == 4) {
                     for(int j = 0; j < SpriteManager.layers[5].length; j++) {
                        if((sprite = SpriteManager.layers[5][j]).resourceId == 54)
                           sprite.setAction(0, 0);
                     }
                     attackCount = 0;
                  }
               }
               if(sprite.frameIndex == 2 && attackCount < 4) {
                  AnimatedSprite next;
                  (next = AnimatedSprite.create(43, sprite.x + (sprite.facing == 0 ? 50 : -50), sprite.y, (byte)2)).setAction(0, 0);
                  next.facing = sprite.facing;
                  next.visible = true;
                  SpriteManager.addSprite(6, next);
                  attackCount++;
               }
               break;

            case 44:
               // For bank 44, phase 1 is the left piece and 2 the right. In action 1 it rises 15
               // px per update. Once it is above y -20, it reappears at y 268 on its own side and
               // slides inward at 10 px per update.
               if(sprite.phase == 1) {
                  if(sprite.action == 1)
                     sprite.velocityY = -15;
                  else
                     sprite.velocityY = 0;
                  if(sprite.y < -20) {
                     sprite.setPosition(0, 268);
                     sprite.setAction(0, 0);
                     sprite.flipX = true;
                     sprite.velocityX = 10;
                  }
                  sprite.applyVelocity();
                  break;
               }
               if(sprite.phase == 2) {
                  if(sprite.action == 1)
                     sprite.velocityY = -15;
                  else
                     sprite.velocityY = 0;
                  if(sprite.y < -20) {
                     sprite.setPosition(240, 268);
                     sprite.flipX = false;
                     sprite.setAction(0, 0);
                     sprite.velocityX = -10;
                  }
                  sprite.applyVelocity();
               }
               break;

            // Bank 45 waits in action 0 until the player is less than 30 px to its right, then
            // falls 30 px per update. The floor is y 224 on stage 17, 300 on stage 19 and 260
            // elsewhere; on reaching it, it snaps there, sets its facing toward the player and
            // rolls with velocityX 5 in action 1.
            case 45:
               switch(sprite.action) {
                  case 0:
                     if(player.x - sprite.x < 30 && player.x > sprite.x)
                        sprite.velocityY = 30;
                     if(sprite.y + sprite.velocityY > (stageNumber == 17 ? 224 : stageNumber == 19 ? 300 : 260)) {
                        sprite.setAction(1, 0);
                        sprite.setPosition(sprite.x, stageNumber == 17 ? 224 : stageNumber == 19 ? 300 : 260);
                        sprite.facing = player.x >= sprite.x ? (byte)0 : (byte)1;
                        sprite.velocityX = 5;
                        sprite.velocityY = 0;
                     }
                     sprite.applyVelocity();
                     continue;

                  // While rolling it is removed past x -20 or below y 370. At the end column, x
                  // 1375 on stage 17, 1875 on stage 19 or 745 elsewhere, it jumps 33 px on, stops
                  // sideways and falls 30 px per update until it passes y 370.
                  case 1:
                     sprite.playLoop();
                     sprite.applyVelocity();
                     if(sprite.x < -20 || sprite.y > 370) {
                        System.out.println("removeSprite  SP_EFFECT_GUNSHI");
                        spriteManager.removeSprite(sprite);
                     }
                     if(sprite.x >= (stageNumber == 17 ? 1375 : stageNumber == 19 ? 1875 : 745)) {
                        sprite.x = stageNumber == 17 ? 1408 : stageNumber == 19 ? 1908 : 778;
                        sprite.velocityX = 0;
                        sprite.velocityY = 30;
                     }
                     continue;

                  default:
                     continue;
               }

            // Bank 46, the bank 56 shot, keeps the speed given at creation and is removed once x
            // is below 0 or past the screen's right edge.
            case 46:
               sprite.applyVelocity();
               if(sprite.x >= 0 && sprite.x <= Camera.cameraX + 240)
                  break;
               spriteManager.removeSprite(sprite);
               break;

            // Bank 47 rocks fall 30 px per update and are removed below y 268.
            case 47:
               sprite.velocityY = 30;
               sprite.applyVelocity();
               if(sprite.y > 268)
                  spriteManager.removeSprite(sprite);
               break;

            default:
               break;
         }
      }
      // Every update the player turns to face dirX, unless bridgeMoving.
      turnToward(player, dirX);
      // Contacts with layer 7 test each sprite's box 2 against the player's box 1.
      for(int i = 0; i < SpriteManager.layers[7].length; i++) {
         if(intersects(SpriteManager.layers[7][i], player)) {
            if(SpriteManager.layers[7][i].resourceId == 25 && SpriteManager.layers[7][i].visible) {
               System.out.println("碰到传送门");
               // A door's phase holds the id of the door it leads to. The target stage is the
               // index of the levelGroups entry that lists that id. tempDoor keeps the id so
               // loading step 3 can place the player at the matching door in the new stage.
               byte door = SpriteManager.layers[7][i].phase;
               ImageBank.clearInputState();
               tempDoor = door;
               stageNumber = stageForDoor(door);
               // The save runs after stageNumber was changed, so the record holds the destination
               // stage and a continue starts there.
               saveGame();
               System.out.println("*************************nextdoor:::" + door);
               System.out.println("*************************curStageNumber:::" + stageNumber);
               // Enters loading and clears saveMessageState, so save points can save again on the
               // next stage.
               changeState(12);
               saveMessageState = 0;
            }
            // Touching bank 41 may start script 5 on stage 13 before gotLingzhi is set; the flag
            // is set on every update of contact.
            if(SpriteManager.layers[7][i].resourceId == 41) {
               checkScriptTrigger();
               gotLingzhi = true;
            }
         }
         if(intersects(SpriteManager.layers[7][i], player) && SpriteManager.layers[7][i].resourceId == 27) {
            respawnX = SpriteManager.layers[7][i].x;
            respawnY = SpriteManager.layers[7][i].y;
         }
         // A save point saves only while saveMessageState is 0, so standing on it does not save on
         // every update.
         if(SpriteManager.layers[7][i].resourceId == 26 && intersects(SpriteManager.layers[7][i], player) && saveMessageState == 0) {
            saveGame();
            saveMessageState = 1;
            saveMessageTimer = 30;
         }
      }
      int length = SpriteManager.layers[1].length;
      while(--length >= 0) {
         // Bank 24 sprites in layer 1 hurt on every 15th overlapping update through hitCount,
         // turning the player toward the spike and showing a hit spark.
         if(SpriteManager.layers[1][length].resourceId == 24 && intersects(SpriteManager.layers[1][length], player) && ++hitCount >= 15) {
            player.hurt = true;
            turnToward(player, SpriteManager.layers[1][length].x > player.x ? 1 : -1);
            spawnEffect(player.x, player.y - 20, 1);
            hitCount = 0;
            System.out.println("被钉版攻击");
         }
      }
      // Damage passes run last, after every sprite has moved this update.
      playerAttackEnemies();
      skillHits();
      hazardHits();
   }

   /**
    * Reads direction keys only in actions 0, 1 and 2; during jumps and attacks dirX and dirY keep
    * their last values. Mask 16402 gives -1 and 32840 gives +1, so both together give 0; dirY is
    * -1 for mask 4110 and otherwise 0, never +1.
    */
   private void readDirectionKeys()
   {
      if(player.action == 0 || player.action == 1 || player.action == 2) {
         dirX = (ImageBank.isHeld(16402) ? -1 : 0) + (ImageBank.isHeld(32840) ? 1 : 0);
         dirY = ImageBank.isHeld(4110) ? -1 : 0;
      }
   }

   /**
    * This is the player's per-update state machine, driven by sprite.action. facing 0 means
    * facing +x, and velocityY holds the vertical speed.
    */
   private void updatePlayer(AnimatedSprite sprite)
   {
      if(!scriptRunning)
         readDirectionKeys();
      // comboCount counts held attack frames for combos. It is cleared 9 updates after it first
      // becomes non-zero.
      if(comboCount != 0)
         comboTimer++;
      if(comboTimer > 8) {
         comboCount = 0;
         comboTimer = 0;
      }
      // A hurt flag set by any damage source puts the player in action 16 and costs hp once;
      // several sources in one update still cost one charge, because the flag is a single boolean
      // cleared here.
      if(sprite.hurt) {
         setAction(sprite, 16);
         sprite.hurt = false;
         System.out.println("被攻击。。。伤血");
         if(stageNumber != 31 && stageNumber != 32 && stageNumber != 33)
            hp -= 10;
         else
            hp -= 60;
      }
      switch(sprite.action) {
         // Idle: the first of held 4100 (jump), pressed 10 (running jump), pressed 1 (weapon
         // toggle) or a direction (walk) decides. Attacks and skills are checked afterwards and
         // replace a jump chosen in the same update, and losing the ground sends the player to
         // action 4 last of all, overriding everything.
         case 0:
            runningFlag = false;
            if(!scriptRunning && ImageBank.isHeld(4100)) {
               setAction(sprite, 3);
               idleTimer = 0;
               ImageBank.clearInputState();
            } else if(!scriptRunning && ImageBank.isPressed(10)) {
               setAction(sprite, 3);
               idleTimer = 0;
               runningFlag = true;
               ImageBank.clearInputState();
            } else if(!scriptRunning && ImageBank.isPressed(1)) {
               weaponMode = !weaponMode;
               idleTimer = 0;
            } else if(dirX != 0) {
               setAction(sprite, 2);
               idleTimer = 0;
            } else {
               sprite.velocityX = 0;
               sprite.velocityY = 0;
               idleTimer++;
            }
            // After more than 100 idle updates the long idle, action 1, plays; it restarts itself
            // on the same timer.
            if(idleTimer > 100) {
               setAction(sprite, 1);
               idleTimer = 0;
            }
            // Attack mask 262176 wins over the skill masks 128, 256 and 512, which map to actions
            // 13, 14 and 15.
            if(!scriptRunning && ImageBank.isHeld(262176)) {
               if(weaponMode) {
                  setAction(sprite, 10);
               } else {
                  byte attackType = (byte) Tools.random(0, 2);
                  if(attackType == 0)
                     setAction(sprite, 7);
                  else if(attackType == 1)
                     setAction(sprite, 8);
                  else
                     setAction(sprite, 9);
                  // Only attacks started from action 0 seed comboCount.
                  comboCount++;
               }
            } else if(!scriptRunning && ImageBank.isHeld(128) && mp > 0) {
               setAction(sprite, 13);
               if(!onQiao)
                  mp -= 20;
            } else if(!scriptRunning && ImageBank.isHeld(256) && mp > 0) {
               setAction(sprite, 14);
               if(!onQiao)
                  mp -= 20;
            } else if(!scriptRunning && ImageBank.isHeld(512) && mp > 0) {
               setAction(sprite, 15);
               if(!onQiao)
                  mp -= 20;
            }
            if(!level.isBlockedVertically(sprite, 1))
               setAction(sprite, 4);
            break;

         // Action 1, the long idle, handles input like action 0, but jumping needs 4100 pressed
         // rather than held and attacks started here do not seed the combo count.
         case 1:
            runningFlag = false;
            if(!scriptRunning && ImageBank.isPressed(4100)) {
               setAction(sprite, 3);
               idleTimer = 0;
               ImageBank.clearInputState();
            } else if(!scriptRunning && ImageBank.isPressed(10)) {
               setAction(sprite, 3);
               idleTimer = 0;
               runningFlag = true;
               ImageBank.clearInputState();
            } else if(!scriptRunning && ImageBank.isPressed(1)) {
               weaponMode = !weaponMode;
               idleTimer = 0;
            } else if(dirX != 0) {
               setAction(sprite, 2);
               idleTimer = 0;
            } else {
               sprite.velocityX = 0;
               sprite.velocityY = 0;
               idleTimer++;
            }
            if(idleTimer > 100) {
               setAction(sprite, 1);
               idleTimer = 0;
            }
            if(!scriptRunning && ImageBank.isHeld(262176)) {
               if(weaponMode) {
                  setAction(sprite, 10);
               } else {
                  byte attackType = (byte) Tools.random(0, 2);
                  if(attackType == 0)
                     setAction(sprite, 7);
                  else if(attackType == 1)
                     setAction(sprite, 8);
                  else
                     setAction(sprite, 9);
               }
            } else if(!scriptRunning && ImageBank.isHeld(128) && mp > 0) {
               setAction(sprite, 13);
               if(!onQiao)
                  mp -= 20;
            } else if(!scriptRunning && ImageBank.isHeld(256) && mp > 0) {
               setAction(sprite, 14);
               if(!onQiao)
                  mp -= 20;
            } else if(!scriptRunning && ImageBank.isHeld(512) && mp > 0) {
               setAction(sprite, 15);
               if(!onQiao)
                  mp -= 20;
            }
            if(!level.isBlockedVertically(sprite, 1))
               setAction(sprite, 4);
            break;

         // Walking: the player stops when no direction is held, falls when unsupported, and
         // pressing up turns the walk into a running jump. Velocity is 10 px per update toward
         // dirX.
         case 2:
            if(dirX == 0 && dirY == 0)
               setAction(sprite, 0);
            if(!level.isBlockedVertically(sprite, 1))
               setAction(sprite, 4);
            if(dirY < 0) {
               setAction(sprite, 3);
               runningFlag = true;
            }
            sprite.velocityX = dirX * moveSpeed;
            break;

         // Jump: frame 1 gives -25 and frame 2 gives -6 with jumpHold or 6 without; 3 is added
         // afterwards, so frame 1 moves -22, frame 2 -3 or 9, other frames 3. A running jump also
         // moves 10 px per update in the facing direction from frame 1. Up sets jumpHold; attack
         // turns the jump into an attack.
         case 3:
            if(player.frameIndex == 1) {
               sprite.velocityY = -25;
               if(runningFlag)
                  sprite.velocityX = (sprite.facing == 0 ? 1 : -1) * 10;
            } else if(player.frameIndex == 2) {
               if(jumpHold)
                  sprite.velocityY = -6;
               else
                  sprite.velocityY = 6;
            } else {
               sprite.velocityY = 0;
            }
            if(ImageBank.isPressed(4110)) {
               jumpHold = true;
            } else if(ImageBank.isPressed(262176)) {
               if(weaponMode) {
                  setAction(sprite, 10);
               } else {
                  byte attackType = (byte) Tools.random(0, 2);
                  if(attackType == 0)
                     setAction(sprite, 7);
                  else if(attackType == 1)
                     setAction(sprite, 8);
                  else
                     setAction(sprite, 9);
               }
            }
            sprite.velocityY += 3;
            break;

         case 4: {
            if(jumpHold)
               jumpHold = false;
            // A running fall keeps 10 px per update forward except on frame 2; the fall speed
            // itself is a fixed 10 px per update.
            if(runningFlag && sprite.frameIndex != 2)
               sprite.velocityX = (sprite.facing == 0 ? 1 : -1) * moveSpeed;
            else
               sprite.velocityX = 0;
            sprite.velocityY = 10;
            // Frame 1 repeats while moveVertically reports false and moves to frame 2 once it
            // reports true; after frame 2 plays, the next action comes from column 3 of the action
            // table.
            if(sprite.frameIndex == 1) {
               if(!level.moveVertically(sprite))
                  sprite.setAction(4, 1);
               else
                  sprite.setAction(4, 2);
            } else if(sprite.playOnce()) {
               setAction(sprite, ActionTable.actions[sprite.resourceId][sprite.action][3]);
            }
            // The sideways speed is kept only within 5 px of the ground.
            if(!level.isBlockedVertically(sprite, 5))
               sprite.velocityX = 0;
            if(ImageBank.isPressed(262176)) {
               if(weaponMode) {
                  setAction(sprite, 10);
               } else {
                  byte attackType = (byte) Tools.random(0, 2);
                  if(attackType == 0)
                     setAction(sprite, 7);
                  else if(attackType == 1)
                     setAction(sprite, 8);
                  else
                     setAction(sprite, 9);
               }
            }
            // Falling below the map returns the player to the last checkpoint (respawnX/Y) and
            // costs 10 hp.
            if(sprite.y > level.pixelHeight) {
               System.out.println("worldMain.heightOfMap:" + level.pixelHeight);
               System.out.println("掉入谷底");
               System.out.println("temp_map_player_X:" + respawnX + "  temp_map_player_Y:" + respawnY);
               sprite.setPosition(respawnX, respawnY);
               hp -= 10;
            }
            break;
         }

         // Double jump: setAction already gave -30; frame 0 uses -20 plus 3 for a net -17, and a
         // running double jump also moves forward at moveSpeed. Later frames move 3 px down.
         case 6:
            if(player.frameIndex == 0) {
               if(runningFlag)
                  sprite.velocityX = (sprite.facing == 0 ? 1 : -1) * moveSpeed;
               sprite.velocityY = -20;
            } else {
               sprite.velocityY = 0;
            }
            sprite.velocityY += 3;
            if(ImageBank.isPressed(262176)) {
               if(weaponMode) {
                  setAction(sprite, 10);
                  break;
               }
               byte attackType = (byte) Tools.random(0, 2);
               if(attackType == 0) {
                  setAction(sprite, 7);
                  break;
               }
               if(attackType == 1) {
                  setAction(sprite, 8);
                  break;
               }
               setAction(sprite, 9);
            }
            break;

         // Attacks 7, 8 and 9 hold still, count held attack updates and at frame 5 either end in
         // idle or, with 3 or more, chain into finisher 12, clearing the count.
         case 7:
            if(ImageBank.isHeld(262176))
               comboCount++;
            if(player.frameIndex == 5) {
               if(comboCount >= 3) {
                  setAction(sprite, 12);
                  comboCount = 0;
               } else {
                  setAction(sprite, 0);
               }
            }
            player.velocityX = 0;
            player.velocityY = 0;
            break;

         case 8:
            if(ImageBank.isHeld(262176))
               comboCount++;
            if(player.frameIndex == 5) {
               if(comboCount >= 3) {
                  setAction(sprite, 12);
                  comboCount = 0;
               } else {
                  setAction(sprite, 0);
               }
            }
            player.velocityX = 0;
            player.velocityY = 0;
            break;

         case 9:
            if(ImageBank.isHeld(262176))
               comboCount++;
            if(player.frameIndex == 5) {
               if(comboCount >= 3) {
                  setAction(sprite, 12);
                  comboCount = 0;
               } else {
                  setAction(sprite, 0);
               }
            }
            player.velocityX = 0;
            player.velocityY = 0;
            break;

         // The weapon attack ends on frame 7 and chains into action 11 in the same way.
         case 10:
            if(ImageBank.isHeld(262176))
               comboCount++;
            if(player.frameIndex == 7) {
               if(comboCount >= 3) {
                  setAction(sprite, 11);
                  comboCount = 0;
               } else {
                  setAction(sprite, 0);
               }
            }
            player.velocityX = 0;
            player.velocityY = 0;
            break;

         // Weapon finisher: frame 9 rises 20 px per update, frames 10 to 12 dive 20 down and 20
         // forward, other frames stand still.
         case 11:
            if(player.frameIndex == 9) {
               player.velocityY = -20;
               break;
            }
            if(player.frameIndex != 10 && player.frameIndex != 11 && player.frameIndex != 12) {
               player.velocityX = 0;
               player.velocityY = 0;
               break;
            }
            player.velocityY = 20;
            sprite.velocityX = (sprite.facing == 0 ? 1 : -1) * 20;
            break;

         // Finisher: on frame 1 the hidden bank 35 sprite is shown at the player and the screen
         // flashes.
         case 12:
            if(player.frameIndex == 1) {
               for(int i = 0; i < SpriteManager.layers[4].length; i++) {
                  if(SpriteManager.layers[4][i].resourceId == 35) {
                     SpriteManager.layers[4][i].visible = true;
                     SpriteManager.layers[4][i].setPosition(player.x, player.y);
                  }
               }
               level.startFade(20, 0, 0, 240, 320, flashColors);
            }
            break;

         // Bolt skill: on frame 1 a bank 36 sprite in action 0 appears 15 px behind the player's
         // facing side and flies 20 px per update in the facing direction, turned for facing 1. It
         // goes into layer 4, so skillHits damages enemies it touches.
         case 13:
            if(player.frameIndex == 1) {
               AnimatedSprite bolt;
               (bolt = AnimatedSprite.create(36, player.x - (sprite.facing == 1 ? -15 : 15), player.y + 1, (byte)2)).velocityX = player.facing == 1 ? -20 : 20;
               if(player.facing == 1)
                  bolt.turn(1);
               SpriteManager.addSprite(4, bolt);
               bolt.setAction(0, 0);
            }
            break;

         // Burst skill: a bank 36 sprite in action 1 at the player; updateActors sets the player
         // back to idle when it ends, which is why action 14 is never restarted below.
         case 14:
            if(player.frameIndex == 1) {
               AnimatedSprite bolt = AnimatedSprite.create(36, player.x, player.y + 1, (byte)2);
               SpriteManager.addSprite(4, bolt);
               bolt.setAction(1, 0);
            }
            break;

         // Leap skill: frame 1 rises 30, frame 2 stops and drops a bank 37 blast, frame 4 falls
         // 30; the blast's end puts the player in action 4.
         case 15:
            if(player.frameIndex == 1) {
               player.velocityY = -30;
               break;
            }
            if(player.frameIndex == 2) {
               player.velocityY = 0;
               AnimatedSprite blast = AnimatedSprite.create(37, player.x, player.y, (byte)2);
               SpriteManager.addSprite(4, blast);
               blast.setAction(0, 0);
               break;
            }
            if(player.frameIndex == 4) {
               player.velocityY = 30;
               break;
            }
            player.velocityY = 0;
            break;

         // Hurt (16) and action 17 freeze the player; followPlayer also leaves the camera alone
         // during 17.
         case 16:
            player.velocityX = 0;
            player.velocityY = 0;
            break;

         case 17:
            player.velocityX = 0;
            player.velocityY = 0;
            break;

         default:
            break;
      }
      // Movement is applied after the action logic, through the Camera so map collisions apply.
      level.moveSprite(sprite);
      // When a non-falling action's animation ends: a jump that ends on frame 2 with jumpHold goes
      // into the double jump; otherwise, unless it is action 14, a column 0 value of 2 in bank 0's
      // row means follow with the action in column 3, and any other value restarts the same
      // action.
      if(sprite.action != 4 && sprite.playOnce()) {
         if(player.frameIndex == 2 && jumpHold) {
            setAction(sprite, 6);
            return;
         }
         if(sprite.action != 14) {
            if(ActionTable.actions[0][sprite.action][0] == 2) {
               setAction(sprite, ActionTable.actions[sprite.resourceId][sprite.action][3]);
               return;
            }
            setAction(sprite, sprite.action);
         }
      }
   }

   /**
    * Walks the sprite at speed 4 between homeX - 100 and homeX + 100 at homeY, turning back on
    * arriving, on losing ground below, or on meeting a wall. A hurt sprite does not move.
    */
   private void patrol(AnimatedSprite sprite, int mode, int homeX, int homeY, int range, boolean flag)
   {
      if(!sprite.hurt) {
         if(sprite.patrolLeft) {
            if(sprite.moveTowards(4, 0, homeX - 100, homeY) || !level.isBlockedVertically(sprite, 1) || level.isBlockedHorizontally(sprite, 1)) {
               sprite.patrolLeft = false;
               return;
            }
         } else if(sprite.moveTowards(4, 0, homeX + 100, homeY) || !level.isBlockedVertically(sprite, 1) || level.isBlockedHorizontally(sprite, 1)) {
            sprite.patrolLeft = true;
         }
      }
   }

   /**
    * Drops at most one pickup within 10 px of the sprite. With roll r: below 15 a bank 28 soul
    * pickup, below 30 bank 29 soul, below 40 bank 28 mp, below 60 bank 29 mp, below 70 bank 28 hp,
    * below 90 bank 29 hp, otherwise nothing. Bank 28 rewards more: 200 soul, 20 hp or 20 mp
    * against 100, 10 and 10.
    */
   private void dropItems(AnimatedSprite sprite)
   {
      int roll = Tools.random(0, 100);
      if(roll < 15) {
         AnimatedSprite item;
         (item = AnimatedSprite.create(28, sprite.x + Tools.random(-10, 10), sprite.y + Tools.random(-10, 10), (byte)3)).setAction(2, 0);
         item.visible = true;
         SpriteManager.addSprite(7, item);
         return;
      }
      if(roll < 30) {
         AnimatedSprite item;
         (item = AnimatedSprite.create(29, sprite.x + Tools.random(-10, 10), sprite.y + Tools.random(-10, 10), (byte)3)).setAction(2, 0);
         item.visible = true;
         SpriteManager.addSprite(7, item);
         return;
      }
      if(roll < 40) {
         AnimatedSprite item;
         (item = AnimatedSprite.create(28, sprite.x + Tools.random(-10, 10), sprite.y + Tools.random(-10, 10), (byte)3)).setAction(0, 0);
         item.visible = true;
         SpriteManager.addSprite(7, item);
         return;
      }
      if(roll < 60) {
         AnimatedSprite item;
         (item = AnimatedSprite.create(29, sprite.x + Tools.random(-10, 10), sprite.y + Tools.random(-10, 10), (byte)3)).setAction(0, 0);
         item.visible = true;
         SpriteManager.addSprite(7, item);
         return;
      }
      if(roll < 70) {
         AnimatedSprite item;
         (item = AnimatedSprite.create(28, sprite.x + Tools.random(-10, 10), sprite.y + Tools.random(-10, 10), (byte)3)).setAction(1, 0);
         item.visible = true;
         SpriteManager.addSprite(7, item);
         return;
      }
      if(roll < 90) {
         AnimatedSprite item;
         (item = AnimatedSprite.create(29, sprite.x + Tools.random(-10, 10), sprite.y + Tools.random(-10, 10), (byte)3)).setAction(1, 0);
         item.visible = true;
         SpriteManager.addSprite(7, item);
      }
   }

   /**
    * Pulls a pickup toward the point 20 px above the player when both offsets are under 80 px, 6
    * px per axis per update, leaving an axis still once within 6 px. Within 6 px on both axes it
    * becomes its reward effect: action 0 gives bank 32, 1 bank 31, 2 bank 30, with phase 1 when
    * the pickup was bank 28. Example: a pickup 40 px to the side arrives in 6 updates.
    */
   private void updatePickup(AnimatedSprite sprite)
   {
      if(Math.abs(player.x - sprite.x) < 80 && Math.abs(player.y - 20 - sprite.y) < 80) {
         if(Math.abs(player.x - sprite.x) >= 6)
            sprite.velocityX = player.x - sprite.x > 0 ? 6 : -6;
         else
            sprite.velocityX = 0;
         if(Math.abs(player.y - 20 - sprite.y) >= 6)
            sprite.velocityY = player.y - 20 - sprite.y > 0 ? 6 : -6;
         else
            sprite.velocityY = 0;
         sprite.applyVelocity();
      }
      if(Math.abs(player.x - sprite.x) < 6 && Math.abs(player.y - 20 - sprite.y) < 6) {
         if(sprite.action == 0) {
            AnimatedSprite effect;
            (effect = AnimatedSprite.create(32, sprite.x, sprite.y, (byte)3)).visible = true;
            if(sprite.resourceId == 28)
               effect.phase = 1;
            else
               effect.phase = 0;
            SpriteManager.addSprite(7, effect);
            spriteManager.removeSprite(sprite);
            return;
         }
         if(sprite.action == 1) {
            AnimatedSprite effect;
            (effect = AnimatedSprite.create(31, sprite.x, sprite.y, (byte)3)).visible = true;
            if(sprite.resourceId == 28)
               effect.phase = 1;
            else
               effect.phase = 0;
            SpriteManager.addSprite(7, effect);
            spriteManager.removeSprite(sprite);
            return;
         }
         if(sprite.action == 2) {
            AnimatedSprite effect;
            (effect = AnimatedSprite.create(30, sprite.x, sprite.y, (byte)3)).visible = true;
            if(sprite.resourceId == 28)
               effect.phase = 1;
            else
               effect.phase = 0;
            SpriteManager.addSprite(7, effect);
            spriteManager.removeSprite(sprite);
         }
      }
   }

   /**
    * Shows a hit effect from the pool at x, y jittered by up to 5 px. It takes the first hidden
    * slot; with both slots busy no effect appears. The flip follows the player's facing even when
    * the hit is on an enemy.
    */
   private final void spawnEffect(int x, int y, int animation)
   {
      for(int i = 0; i < effectSprites.length; i++) {
         if(!effectSprites[i].visible) {
            effectSprites[i].visible = true;
            if(player.facing == 1)
               effectSprites[i].flipX = true;
            else
               effectSprites[i].flipX = false;
            effectSprites[i].setAction(animation, 0);
            effectSprites[i].setPosition(x + Tools.random(-5, 5), y + Tools.random(-5, 5));
            return;
         }
      }
   }

   /**
    * Advances each visible effect one step and draws it, hiding it instead on the update its
    * animation ends.
    */
   private void drawEffects(Graphics graphics)
   {
      for(int i = 0; i < effectSprites.length; i++) {
         if(effectSprites[i].visible) {
            if(effectSprites[i].playOnce())
               effectSprites[i].visible = false;
            else
               effectSprites[i].draw(graphics);
         }
      }
   }

   /**
    * Applies the player's melee to enemies. A hit sets the enemy's hurt flag, shows a spark and
    * subtracts damage = attack*3/5 + defense*4/5 - enemyDefense*4/5 - enemyAttack/10 in integer
    * steps, at least 1. Example: attack 50, defense 10 against bank 49 (attack 50, defense 10): 30
    * + 8 - 8 - 5 = 25.
    */
   private void playerAttackEnemies()
   {
      for(int i = 0; i < SpriteManager.layers[5].length; i++) {
         if(intersects(player, SpriteManager.layers[5][i]) && ++hitCounter >= 6) {
            SpriteManager.layers[5][i].hurt = true;
            hitCounter = 0;
            // The spark sits 20 px above most enemies, 10 px above bank 53 and level with bank 52.
            switch(SpriteManager.layers[5][i].resourceId) {
               case 48:
                  spawnEffect(SpriteManager.layers[5][i].x, SpriteManager.layers[5][i].y - 20, 0);
                  break;
               case 49:
                  spawnEffect(SpriteManager.layers[5][i].x, SpriteManager.layers[5][i].y - 20, 0);
                  break;
               case 50:
                  spawnEffect(SpriteManager.layers[5][i].x, SpriteManager.layers[5][i].y - 20, 0);
                  break;
               case 51:
                  spawnEffect(SpriteManager.layers[5][i].x, SpriteManager.layers[5][i].y - 20, 0);
                  break;
               case 52:
                  spawnEffect(SpriteManager.layers[5][i].x, SpriteManager.layers[5][i].y, 0);
                  break;
               case 53:
                  spawnEffect(SpriteManager.layers[5][i].x, SpriteManager.layers[5][i].y - 10, 0);
                  break;
               case 54:
                  spawnEffect(SpriteManager.layers[5][i].x, SpriteManager.layers[5][i].y - 20, 0);
                  break;
               case 55:
                  spawnEffect(SpriteManager.layers[5][i].x, SpriteManager.layers[5][i].y - 20, 0);
                  break;
               case 56:
                  spawnEffect(SpriteManager.layers[5][i].x, SpriteManager.layers[5][i].y - 20, 0);
                  break;
               default:
                  break;
            }
            int damage;
            // Against bank 56 (attack 100, defense 10) the same stats give 30 + 8 - 8 - 10 = 20.
            if((damage = attack * 3 / 5 + (defense << 2) / 5 - (SpriteManager.layers[5][i].stats[defenseIndex] << 2) / 5 - SpriteManager.layers[5][i].stats[0] / 10) <= 0)
               damage = 1;
            SpriteManager.layers[5][i].stats[hpIndex] -= damage;
         }
      }
   }

   /**
    * Applies layer 4 skill sprites to enemies on every overlapping update, with no throttle, so a
    * bolt crossing an enemy hits it each update. Damage uses the melee formula, but a result of 0
    * or less becomes 50. Bosses 54 to 56 take damage without a spark.
    */
   private void skillHits()
   {
      for(int i = 0; i < SpriteManager.layers[4].length; i++) {
         for(int j = 0; j < SpriteManager.layers[5].length; j++) {
            if(intersects(SpriteManager.layers[4][i], SpriteManager.layers[5][j])) {
               SpriteManager.layers[5][j].hurt = true;
               switch(SpriteManager.layers[5][j].resourceId) {
                  case 48:
                     spawnEffect(SpriteManager.layers[5][j].x, SpriteManager.layers[5][j].y - 20, 0);
                     break;
                  case 49:
                     spawnEffect(SpriteManager.layers[5][j].x, SpriteManager.layers[5][j].y - 20, 0);
                     break;
                  case 50:
                     spawnEffect(SpriteManager.layers[5][j].x, SpriteManager.layers[5][j].y - 20, 0);
                     break;
                  case 51:
                     spawnEffect(SpriteManager.layers[5][j].x, SpriteManager.layers[5][j].y - 20, 0);
                     break;
                  case 52:
                     spawnEffect(SpriteManager.layers[5][j].x, SpriteManager.layers[5][j].y, 0);
                     break;
                  case 53:
                     spawnEffect(SpriteManager.layers[5][j].x, SpriteManager.layers[5][j].y - 10, 0);
                     break;
                  default:
                     break;
               }
               int damage;
               // Example: against attack 200 and defense 50 the formula gives 30 + 8 - 40 - 20 =
               // -22, so the skill deals 50.
               if((damage = attack * 3 / 5 + (defense << 2) / 5 - (SpriteManager.layers[5][j].stats[defenseIndex] << 2) / 5 - SpriteManager.layers[5][j].stats[0] / 10)
                     <= 0)
                  damage = 50;
               SpriteManager.layers[5][j].stats[hpIndex] -= damage;
            }
         }
      }
   }

   /**
    * Contact damage from an attacking enemy: every 15th overlap across all enemies sets the
    * player's hurt flag, turns the player toward the attacker and shows a spark. Enemies call it
    * only from their attack actions.
    */
   private void enemyAttackPlayer(AnimatedSprite sprite)
   {
      if(intersects(sprite, player) && ++hitCounterShared >= 15) {
         player.hurt = true;
         turnToward(player, sprite.x > player.x ? 1 : -1);
         spawnEffect(player.x, player.y - 20, 1);
         hitCounterShared = 0;
      }
   }

   /**
    * Any layer 6 hazard overlapping the player hurts on every update with no throttle, so staying
    * in contact costs 10 hp per update, 60 on stages 31 to 33.
    */
   private void hazardHits()
   {
      for(int i = 0; i < SpriteManager.layers[6].length; i++) {
         if(intersects(SpriteManager.layers[6][i], player)) {
            player.hurt = true;
            turnToward(player, SpriteManager.layers[6][i].x > player.x ? 1 : -1);
            spawnEffect(player.x, player.y - 20, 1);
         }
      }
   }

   // box 2 of the first sprite against box 1 of the second
   private static boolean intersects(AnimatedSprite first, AnimatedSprite second)
   {
      int x1 = first.x + first.getBoundsX(2);
      int y1 = first.y + first.getBoundsY(2);
      int width1 = first.getBoundsWidth(2);
      int height1 = first.getBoundsHeight(2);
      int x2 = second.x + second.getBoundsX(1);
      int y2 = second.y + second.getBoundsY(1);
      int width2 = second.getBoundsWidth(1);
      int height2 = second.getBoundsHeight(1);
      // Boxes with zero width or height never hit, and touching edges do not count: a box at x 0
      // with width 10 and one at x 10 with width 5 do not overlap.
      if(width1 > 0 && height1 > 0 && width2 > 0 && height2 > 0 && x1 < x2 + width2 && x2 < x1 + width1 && y1 < y2 + height2 && y2 < y1 + height1)
         return true;
      return false;
   }

   /**
    * Per-bank enemy logic, called once per update for each layer 5 sprite. Every bank first counts
    * its cooldown down to 0; attacks start only at 0 and reset it from the cooldown base. Ordinary
    * enemies drop Tools.random(1, 3) pickups through dropItems before removal; the bosses drop
    * none.
    */
   private void updateEnemy(AnimatedSprite sprite)
   {
      switch(sprite.resourceId) {
         case 48: {
            sprite.cooldown = sprite.cooldown == 0 ? 0 : sprite.cooldown - 1;
            switch(sprite.action) {
               // Bank 48 idle: within 40 px across and 10 px vertically it attacks when ready;
               // when not ready it steps toward the player only if isBlockedVertically fails or a
               // wall blocks it, and holds otherwise. Out of range it patrols.
               case 0:
                  sprite.playLoop();
                  if(Math.abs(sprite.x - player.x) < 40 && Math.abs(sprite.y - player.y) < 10) {
                     if(sprite.cooldown == 0) {
                        sprite.setAction(1, 0);
                        sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                        break;
                     }
                     if(level.isBlockedVertically(sprite, 1) && !level.isBlockedHorizontally(sprite, 1))
                        break;
                     sprite.moveTowards(5, 0, player.x, player.y);
                     break;
                  }
                  patrol(sprite, 4, sprite.homeX, sprite.homeY, 100, false);
                  break;

               case 1:
                  if(sprite.playOnce())
                     sprite.setAction(0, 0);
                  // The attack deals contact damage on every update of its animation, through the
                  // shared 15-update throttle.
                  enemyAttackPlayer(sprite);
                  break;

               // Hurt animation; after it the enemy dies if hp is 0 or less, otherwise it returns
               // to idle.
               case 2:
                  if(sprite.playOnce()) {
                     if(sprite.stats[hpIndex] <= 0) {
                        sprite.setAction(3, 0);
                        break;
                     }
                     sprite.setAction(0, 0);
                  }
                  break;

               case 3:
                  if(sprite.playOnce()) {
                     int count = Tools.random(1, 3);
                     for(int i = 0; i < count; i++)
                        dropItems(sprite);
                     spriteManager.removeSprite(sprite);
                  }
                  break;

               default:
                  break;
            }
            // Any hit, even during an attack, stops the sprite and restarts the hurt animation.
            if(sprite.hurt) {
               sprite.velocityX = 0;
               sprite.velocityY = 0;
               sprite.setAction(2, 0);
               sprite.hurt = false;
               return;
            }
            break;
         }

         case 49: {
            sprite.cooldown = sprite.cooldown == 0 ? 0 : sprite.cooldown - 1;
            switch(sprite.action) {
               // Bank 49 flies: within 130 px but not within 30 px it switches to chasing (action
               // 1); within 30 px on both axes and ready it attacks with cooldown 30.
               case 0:
                  if(Math.abs(player.x - sprite.x) <= 130 && Math.abs(player.y - 20 - sprite.y) < 130
                        && (Math.abs(sprite.x - player.x) > 30 || Math.abs(sprite.y - player.y) > 30))
                     sprite.setAction(1, 0);
                  if(Math.abs(sprite.x - player.x) < 30 && Math.abs(sprite.y - player.y) < 30 && sprite.cooldown == 0) {
                     sprite.setAction(2, 0);
                     sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                  }
                  sprite.playLoop();
                  break;

               case 1:
                  sprite.setAction(1, 0);
                  if(Math.abs(sprite.x - player.x) < 30 && Math.abs(sprite.y - player.y) < 30 && sprite.cooldown == 0) {
                     sprite.setAction(2, 0);
                     sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                  }
                  if(sprite.hurt) {
                     sprite.setAction(3, 0);
                     sprite.hurt = false;
                  }
                  break;

               case 2:
                  enemyAttackPlayer(sprite);
                  if(sprite.playOnce())
                     sprite.setAction(0, 0);
                  break;

               case 3:
                  if(sprite.playOnce()) {
                     if(sprite.stats[hpIndex] <= 0)
                        sprite.setAction(4, 0);
                     else
                        sprite.setAction(0, 0);
                  }
                  sprite.velocityX = 0;
                  sprite.velocityY = 0;
                  break;

               case 4:
                  if(sprite.playOnce()) {
                     int count = Tools.random(1, 3);
                     for(int i = 0; i < count; i++)
                        dropItems(sprite);
                     spriteManager.removeSprite(sprite);
                  }
                  sprite.velocityX = 0;
                  sprite.velocityY = 0;
                  break;

               default:
                  break;
            }
            // flyTowardPlayer is its only movement, skipped while hurt or dying.
            if(sprite.action != 3 && sprite.action != 4)
               flyTowardPlayer(sprite);
            // Bank 49 is removed with its drops as soon as hp reaches 0, without waiting for a
            // death animation.
            if(sprite.stats[hpIndex] <= 0) {
               int count = Tools.random(1, 3);
               for(int i = 0; i < count; i++)
                  dropItems(sprite);
               spriteManager.removeSprite(sprite);
               System.out.println("飞剑侠死亡");
               return;
            }
            break;
         }

         // Bank 50 has no action 0 case; action 2 carries the idle logic of bank 48 and action 1
         // returns to 2 after the attack. A hit that leaves hp above 0 does not interrupt it.
         case 50: {
            sprite.cooldown = sprite.cooldown == 0 ? 0 : sprite.cooldown - 1;
            switch(sprite.action) {
               case 1:
                  if(sprite.playOnce())
                     sprite.setAction(2, 0);
                  enemyAttackPlayer(sprite);
                  break;

               case 2:
                  sprite.playLoop();
                  if(Math.abs(sprite.x - player.x) < 40 && Math.abs(sprite.y - player.y) < 10) {
                     if(sprite.cooldown == 0) {
                        sprite.setAction(1, 0);
                        sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                        break;
                     }
                     if(level.isBlockedVertically(sprite, 1) && !level.isBlockedHorizontally(sprite, 1))
                        break;
                     sprite.moveTowards(5, 0, player.x, player.y);
                     break;
                  }
                  patrol(sprite, 4, sprite.homeX, sprite.homeY, 100, false);
                  break;

               case 3:
                  if(sprite.playOnce()) {
                     int count = Tools.random(1, 3);
                     for(int i = 0; i < count; i++)
                        dropItems(sprite);
                     spriteManager.removeSprite(sprite);
                  }
                  break;

               default:
                  break;
            }
            if(sprite.hurt) {
               if(sprite.stats[hpIndex] <= 0)
                  sprite.setAction(3, 0);
               sprite.hurt = false;
               return;
            }
            break;
         }

         // Bank 51 keeps its idle logic in action 1, ignores the player while onQiao and, when not
         // ready, always steps toward the player.
         case 51: {
            sprite.cooldown = sprite.cooldown == 0 ? 0 : sprite.cooldown - 1;
            switch(sprite.action) {
               case 1: {
                  sprite.playLoop();
                  if(Math.abs(sprite.x - player.x) < 40 && Math.abs(sprite.y - player.y) < 10 && !onQiao) {
                     if(sprite.cooldown == 0) {
                        sprite.setAction(2, 0);
                        sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                        break;
                     }
                     sprite.moveTowards(5, 0, player.x, player.y);
                     break;
                  }
                  patrol(sprite, 4, sprite.homeX, sprite.homeY, 100, false);
                  break;
               }

               case 2:
                  if(sprite.playOnce())
                     sprite.setAction(1, 0);
                  enemyAttackPlayer(sprite);
                  break;

               case 3:
                  if(sprite.playOnce()) {
                     int count = Tools.random(1, 3);
                     for(int i = 0; i < count; i++)
                        dropItems(sprite);
                     spriteManager.removeSprite(sprite);
                  }
                  break;

               default:
                  break;
            }
            if(sprite.hurt) {
               if(sprite.stats[hpIndex] <= 0)
                  sprite.setAction(3, 0);
               sprite.hurt = false;
               return;
            }
            break;
         }

         // Bank 52 turns its image toward the player each update and takes its velocity from
         // chasePlayer.
         case 52: {
            sprite.cooldown = sprite.cooldown == 0 ? 0 : sprite.cooldown - 1;
            if(sprite.x > player.x)
               sprite.flipX = false;
            else
               sprite.flipX = true;
            chasePlayer(sprite);
            switch(sprite.action) {
               case 0:
                  sprite.playLoop();
                  break;

               case 1:
                  if(Math.abs(sprite.x - player.x) < 30 && Math.abs(sprite.y - player.y) < 30 && sprite.cooldown == 0) {
                     sprite.setAction(2, 0);
                     sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                  }
                  if(sprite.hurt) {
                     sprite.setAction(3, 0);
                     sprite.hurt = false;
                  }
                  sprite.playLoop();
                  break;

               // The attack stays active until the player is hurt, then returns to action 1.
               case 2:
                  enemyAttackPlayer(sprite);
                  if(player.hurt)
                     sprite.setAction(1, 0);
                  sprite.playLoop();
                  break;

               case 3:
                  if(sprite.playOnce()) {
                     if(sprite.stats[hpIndex] <= 0)
                        sprite.setAction(4, 0);
                     else
                        sprite.setAction(1, 0);
                  }
                  sprite.velocityX = 0;
                  sprite.velocityY = 0;
                  break;

               case 4:
                  if(sprite.playOnce()) {
                     int count = Tools.random(1, 3);
                     for(int i = 0; i < count; i++)
                        dropItems(sprite);
                     spriteManager.removeSprite(sprite);
                  }
                  sprite.velocityX = 0;
                  sprite.velocityY = 0;
                  break;

               default:
                  break;
            }
            // Inside 15 px of the point 20 px above the player it hovers; otherwise it moves by
            // its velocity.
            if(Math.abs(player.x - sprite.x) < 15 && Math.abs(player.y - 20 - sprite.y) <= 15)
               break;
            sprite.applyVelocity();
            return;
         }

         // Bank 53 stays put and attacks only within 10 px on both axes; at hp 0 or less it enters
         // death once, then drops and is removed.
         case 53: {
            sprite.cooldown = sprite.cooldown == 0 ? 0 : sprite.cooldown - 1;
            switch(sprite.action) {
               case 0:
                  if(Math.abs(sprite.x - player.x) < 10 && Math.abs(sprite.y - player.y) < 10 && sprite.cooldown == 0) {
                     sprite.setAction(1, 0);
                     sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                  }
                  break;

               case 1:
                  if(sprite.playOnce())
                     sprite.setAction(0, 0);
                  enemyAttackPlayer(sprite);
                  break;

               case 2:
                  if(sprite.playOnce()) {
                     int count = Tools.random(1, 3);
                     for(int i = 0; i < count; i++)
                        dropItems(sprite);
                     spriteManager.removeSprite(sprite);
                  }
                  break;

               default:
                  break;
            }
            if(sprite.action != 2 && sprite.stats[hpIndex] <= 0) {
               sprite.setAction(2, 0);
               return;
            }
            break;
         }

         // Bank 54 boss. Idle faces the player and, outside scripts, picks by distance: within 30
         // px across and 10 px vertically a ready boss attacks, action 1 when Tools.random(0, 10)
         // is below 6 and the ranged action 2 otherwise, and an unready one waits; between 30 and
         // 250 px a ready boss uses action 2 and an unready one advances; farther away, or not
         // level, it advances.
         case 54: {
            sprite.cooldown = sprite.cooldown == 0 ? 0 : sprite.cooldown - 1;
            switch(sprite.action) {
               case 0:
                  if(sprite.x < player.x) {
                     sprite.facing = 0;
                     sprite.flipX = true;
                  } else {
                     sprite.facing = 1;
                     sprite.flipX = false;
                  }
                  sprite.playLoop();
                  if(!scriptRunning) {
                     if(Math.abs(sprite.x - player.x) < 30 && Math.abs(sprite.y - player.y) < 10) {
                        if(sprite.cooldown == 0) {
                           if(Tools.random(0, 10) < 6)
                              sprite.setAction(1, 0);
                           else
                              sprite.setAction(2, 0);
                           sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                        }
                        break;
                     }
                     if(Math.abs(sprite.x - player.x) > 30 && Math.abs(sprite.x - player.x) < 250
                           && Math.abs(sprite.y - player.y) < 10) {
                        if(sprite.cooldown == 0) {
                           sprite.setAction(2, 0);
                           sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                           break;
                        }
                        sprite.moveTowards(5, 0, player.x, player.y);
                        break;
                     }
                     sprite.moveTowards(5, 0, player.x, player.y);
                  }
                  break;

               case 1:
                  if(sprite.playOnce())
                     sprite.setAction(0, 0);
                  enemyAttackPlayer(sprite);
                  break;

               case 2:
                  // At frame 4 the attack is chosen by distance. Within 50 px it places a bank 43
                  // wave 60 px ahead. Between 50 and 250 px it fires a bank 42 shot 40 px ahead
                  // and 60 px up, facing the opposite facing. When the vertical gap is 10 px or
                  // more, nothing is fired.
                  if(sprite.frameIndex == 4) {
                     AnimatedSprite shot;
                     if(Math.abs(sprite.x - player.x) < 50 && Math.abs(sprite.y - player.y) < 10) {
                        (shot = AnimatedSprite.create(43, sprite.x + (sprite.facing == 0 ? 60 : -60), sprite.y, (byte)2)).setAction(0, 0);
                        shot.visible = true;
                        attackCount = 1;
                        shot.facing = sprite.facing;
                        SpriteManager.addSprite(6, shot);
                     } else if(Math.abs(sprite.x - player.x) > 50 && Math.abs(sprite.x - player.x) < 250
                           && Math.abs(sprite.y - player.y) < 10) {
                        (shot = AnimatedSprite.create(42, sprite.x + (sprite.facing == 0 ? 40 : -40), sprite.y - 60, (byte)2)).setAction(0, 0);
                        shot.visible = true;
                        if(sprite.facing == 0) {
                           shot.facing = 1;
                           shot.flipX = true;
                        } else {
                           shot.facing = 0;
                           shot.flipX = false;
                        }
                        SpriteManager.addSprite(6, shot);
                     }
                  }
                  // Once action 2 finishes it replays from frame 5 and holds there until the bank
                  // 42 shot leaves the screen or the last wave ends, which set it back to 0.
                  if(sprite.playOnce())
                     sprite.setAction(2, 5);
                  break;

               case 3:
                  if(sprite.playOnce())
                     sprite.setAction(0, 0);
                  break;

               default:
                  break;
            }
            // A hit interrupts any action, including that hold, with the flinch action 3.
            if(sprite.hurt) {
               sprite.velocityX = 0;
               sprite.velocityY = 0;
               sprite.setAction(3, 0);
               sprite.hurt = false;
            }
            // This runs on every update while hp is 0 or less. checkScriptTrigger starts script 4
            // only when scriptNum is 4 on stage 31. changeState(28) builds a new runner only when
            // no script runs, so repeated calls do not restart a running script.
            if(sprite.stats[hpIndex] <= 0) {
               checkScriptTrigger();
               killedGuiFuZi = true;
               return;
            }
            break;
         }

         // Bank 55 boss: idle waits for the cooldown and then plays the action in bossPhase;
         // outside scripts each attack returns to idle when its animation ends, and all three
         // attack actions deal contact damage.
         case 55: {
            sprite.cooldown = sprite.cooldown == 0 ? 0 : sprite.cooldown - 1;
            switch(sprite.action) {
               case 0:
                  if(!scriptRunning && sprite.cooldown == 0) {
                     sprite.setAction(bossPhase, 0);
                     sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                  }
                  break;

               case 1:
                  bossPhase = 2;
                  if(!scriptRunning && sprite.playOnce())
                     sprite.setAction(0, 0);
                  enemyAttackPlayer(sprite);
                  break;

               case 2:
                  bossPhase = 3;
                  if(!scriptRunning && sprite.playOnce())
                     sprite.setAction(0, 0);
                  enemyAttackPlayer(sprite);
                  break;

               case 3:
                  bossPhase = 1;
                  if(!scriptRunning && sprite.playOnce()) {
                     // Action 3 sets the cooldown again at its end, on top of the one set when it
                     // started.
                     sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                     sprite.setAction(0, 0);
                  }
                  // At frame 7, two bank 44 sprites appear 45 px to each side and 160 px up.
                  // Phase 1 marks the left one and 2 the right one for their handling in layer
                  // 6.
                  if(!scriptRunning && sprite.frameIndex == 7) {
                     AnimatedSprite left;
                     (left = AnimatedSprite.create(44, sprite.x - 45, sprite.y - 160, (byte)2)).setAction(1, 0);
                     left.phase = 1;
                     left.visible = true;
                     SpriteManager.addSprite(6, left);
                     AnimatedSprite right;
                     (right = AnimatedSprite.create(44, sprite.x + 45, sprite.y - 160, (byte)2)).setAction(1, 0);
                     right.flipX = true;
                     right.phase = 2;
                     right.visible = true;
                     SpriteManager.addSprite(6, right);
                  }
                  enemyAttackPlayer(sprite);
                  break;

               // Death animation; the boss is removed when it ends.
               case 4:
                  if(sprite.playOnce())
                     spriteManager.removeSprite(sprite);
                  break;

               default:
                  break;
            }
            // Death starts once: outside scripts and while not already in action 4, hp at 0 or
            // less sets the player to idle, starts action 4 and checks for a script, which can be
            // 7 or 8 on stage 32.
            if(!scriptRunning && sprite.stats[hpIndex] <= 0 && sprite.action != 4) {
               player.setAction(0, 0);
               sprite.setAction(4, 0);
               checkScriptTrigger();
               return;
            }
            break;
         }

         // Bank 56 boss. Idle faces the player; outside scripts, when level (dy under 10) and
         // within 50 px a ready boss strikes with action 2 and cooldown base times 5; level and
         // within 200 px, Tools.random(0, 10) below 3 teleports (action 1, no cooldown), below 7
         // drops rocks (3), otherwise shoots (4). Farther away or not level, it teleports or
         // shoots with even odds.
         case 56: {
            sprite.cooldown = sprite.cooldown == 0 ? 0 : sprite.cooldown - 1;
            switch(sprite.action) {
               case 0:
                  if(sprite.x < player.x) {
                     sprite.facing = 0;
                     sprite.flipX = true;
                  } else {
                     sprite.facing = 1;
                     sprite.flipX = false;
                  }
                  sprite.playLoop();
                  if(!scriptRunning) {
                     if(Math.abs(sprite.x - player.x) < 50 && Math.abs(sprite.y - player.y) < 10) {
                        if(sprite.cooldown == 0) {
                           sprite.setAction(2, 0);
                           sprite.cooldown = sprite.stats[cooldownIndex] * 5;
                        }
                        break;
                     }
                     if(Math.abs(sprite.x - player.x) < 200 && Math.abs(sprite.y - player.y) < 10) {
                        if(sprite.cooldown == 0) {
                           int roll = Tools.random(0, 10);
                           if(roll < 3) {
                              sprite.setAction(1, 0);
                              break;
                           }
                           if(roll < 7) {
                              sprite.setAction(3, 0);
                              sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                              break;
                           }
                           sprite.setAction(4, 0);
                           sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                        }
                        break;
                     }
                     if(sprite.cooldown == 0) {
                        if(Tools.random(0, 10) < 5) {
                           sprite.setAction(1, 0);
                           break;
                        }
                        sprite.setAction(4, 0);
                        sprite.cooldown = sprite.stats[cooldownIndex] * 10;
                     }
                  }
                  break;

               // Teleport: when it ends, a boss with hp 0 or less is removed; otherwise it moves
               // to the player's x and strikes.
               case 1:
                  if(sprite.playOnce()) {
                     if(sprite.stats[hpIndex] <= 0) {
                        spriteManager.removeSprite(sprite);
                        break;
                     }
                     sprite.setAction(2, 0);
                     sprite.setPosition(player.x, sprite.y);
                  }
                  break;

               case 2:
                  if(sprite.playOnce())
                     sprite.setAction(0, 0);
                  enemyAttackPlayer(sprite);
                  break;

               // Rock rain: after playing, three bank 47 rocks start at the top of the view at
               // random x at least 30 px inside each screen edge.
               case 3:
                  if(sprite.playOnce()) {
                     for(int i = 0; i < 3; i++) {
                        AnimatedSprite rock;
                        (rock = AnimatedSprite.create(47, Tools.random(Camera.cameraX + 30, Camera.cameraX + 240 - 30), Camera.cameraY, (byte)2)).visible = true;
                        SpriteManager.addSprite(6, rock);
                     }
                     sprite.setAction(0, 0);
                  }
                  break;

               // Shot: a bank 46 sprite 50 px ahead and 11 px up, moving 20 px per update in the
               // boss's facing.
               case 4:
                  if(sprite.playOnce()) {
                     AnimatedSprite shot;
                     (shot = AnimatedSprite.create(46, sprite.x + (sprite.facing == 0 ? 50 : -50), sprite.y - 11, (byte)2)).visible = true;
                     shot.facing = sprite.facing;
                     shot.velocityX = shot.facing == 0 ? 20 : -20;
                     if(shot.facing == 0)
                        shot.flipX = true;
                     SpriteManager.addSprite(6, shot);
                     sprite.setAction(0, 0);
                  }
                  break;

               case 5:
                  if(sprite.playOnce())
                     sprite.setAction(0, 0);
                  break;

               default:
                  break;
            }
            // While hp is 0 or less and no script runs, this checks on every update for script 10,
            // which starts only on stage 33.
            if(!scriptRunning && sprite.stats[hpIndex] <= 0)
               checkScriptTrigger();
            // A hit switches to flinch action 5 and stops sideways motion.
            if(sprite.hurt) {
               sprite.setAction(5, 0);
               sprite.velocityX = 0;
               sprite.hurt = false;
            }
            break;
         }

         default:
            break;
      }
   }

   /**
    * Aims bank 52 at the point 20 px above the player. In actions 1 and 2 it sets velocity with 8
    * px on the longer axis and the other axis scaled to keep direction. Example: dx 80, dy -40
    * gives stepX 8 and stepY -40 / (80 / 8) = -4. When the longer offset is under 8 px the divisor
    * would be 0, so the shorter step stays 0.
    */
   private void chasePlayer(AnimatedSprite sprite)
   {
      // Chasing happens only within 100 px of the point 20 px above the player, and never while
      // bridgeMoving.
      if(Math.abs(player.x - sprite.x) <= 100 && Math.abs(player.y - 20 - sprite.y) < 100 && !bridgeMoving) {
         if(player.x - sprite.x > 0)
            sprite.facing = 0;
         else
            sprite.facing = 1;
         if(sprite.action == 1 || sprite.action == 2) {
            int stepX = 0;
            int stepY = 0;
            if(Math.abs(player.x - sprite.x) > Math.abs(player.y - 20 - sprite.y)) {
               stepX = player.x - sprite.x > 0 ? 8 : -8;
               if(Math.abs(player.x - sprite.x) / 8 != 0)
                  stepY = (player.y - 20 - sprite.y) / (Math.abs(player.x - sprite.x) / 8);
            } else {
               stepY = player.y - 20 - sprite.y > 0 ? 8 : -8;
               if(Math.abs(player.y - 20 - sprite.y) / 8 != 0)
                  stepX = (player.x - sprite.x) / (Math.abs(player.y - 20 - sprite.y) / 8);
            }
            sprite.velocityX = stepX;
            sprite.velocityY = stepY;
         }
      }
   }

   /**
    * Same aim as chasePlayer for bank 49, without the bridgeMoving check and only in action 1. A
    * zero velocity puts the sprite back to action 0, and it moves here unless within 15 px on both
    * axes; outside the 100 px range nothing happens.
    */
   private void flyTowardPlayer(AnimatedSprite sprite)
   {
      if(Math.abs(player.x - sprite.x) <= 100 && Math.abs(player.y - 20 - sprite.y) < 100) {
         if(player.x - sprite.x > 0) {
            sprite.facing = 0;
            sprite.flipX = true;
         } else {
            sprite.facing = 1;
            sprite.flipX = false;
         }
         if(sprite.action == 1) {
            int stepX = 0;
            int stepY = 0;
            if(Math.abs(player.x - sprite.x) > Math.abs(player.y - 20 - sprite.y)) {
               stepX = player.x - sprite.x > 0 ? 8 : -8;
               if(Math.abs(player.x - sprite.x) / 8 != 0)
                  stepY = (player.y - 20 - sprite.y) / (Math.abs(player.x - sprite.x) / 8);
            } else {
               stepY = player.y - 20 - sprite.y > 0 ? 8 : -8;
               if(Math.abs(player.y - 20 - sprite.y) / 8 != 0)
                  stepX = (player.x - sprite.x) / (Math.abs(player.y - 20 - sprite.y) / 8);
            }
            sprite.velocityX = stepX;
            sprite.velocityY = stepY;
         }
         if(sprite.velocityX == 0 && sprite.velocityY == 0)
            sprite.setAction(0, 0);
         if(Math.abs(player.x - sprite.x) >= 15 || Math.abs(player.y - 20 - sprite.y) > 15)
            sprite.applyVelocity();
      }
   }

   /**
    * Starts an action from frame 0; the double jump, action 6, also gets an initial -30 vertical
    * speed.
    */
   private static void setAction(AnimatedSprite sprite, int action)
   {
      switch(action) {
         case 6:
            sprite.velocityY = -30;
            break;
         default:
            break;
      }
      sprite.setAction(action, 0);
   }

   /**
    * One play update: layer 1 decorations, then updateActors, then platforms in layer 11, then
    * layer 7 items. State 28 calls it too, so the world keeps moving during scripts.
    */
   private final void updateGame()
   {
      int length = SpriteManager.layers[1].length;
      while(--length >= 0) {
         AnimatedSprite sprite = SpriteManager.layers[1][length];
         // Decorations are visible within 60 px of the screen; the listed banks narrow this to 30
         // px and animate, the others do not animate.
         sprite.visible = sprite.x < Camera.cameraX + 240 + 60 && sprite.x > Camera.cameraX - 60;
         switch(sprite.resourceId) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            case 24:
            case 26:
            case 34:
               if(sprite.x >= Camera.cameraX - 30 && sprite.x <= Camera.cameraX + 240 + 30)
                  sprite.visible = true;
               else
                  sprite.visible = false;
               sprite.playLoop();
               continue;
            default:
               continue;
         }
      }
      updateActors();
      int platformCount = SpriteManager.layers[11].length;
      while(--platformCount >= 0) {
         AnimatedSprite sprite = SpriteManager.layers[11][platformCount];
         // Every platform first gets attachPlatform for the player, before its own movement.
         level.attachPlatform(player, sprite);
         switch(sprite.resourceId) {
            case 33:
               if(Camera.isAbovePlatform(player, sprite))
                  onQiao = true;
               else
                  onQiao = false;
               // Each test pairs a y band that must be free of enemies with a stop y for the
               // bridge; the first clear band in this order decides. While the bridge moves 2 px
               // per update toward the stop y, the player is held in idle, pushed down 2 px, and
               // bridgeMoving is set, which blocks turning and chasing. It clears once the move
               // reports completion.
               if(!enemyBetween(1895, 1910) && player.velocityY >= 0 && Camera.isAbovePlatform(player, sprite)) {
                  if(sprite.y - player.y <= 7) {
                     if(!sprite.moveTowards(0, 2, sprite.x, 2078)) {
                        player.setAction(0, 0);
                        player.velocityY = 2;
                        player.velocityX = 0;
                        player.applyVelocity();
                        bridgeMoving = true;
                        continue;
                     }
                     bridgeMoving = false;
                  }
                  continue;
               }
               if(!enemyBetween(1655, 1670) && player.velocityY >= 0 && Camera.isAbovePlatform(player, sprite)) {
                  if(sprite.y - player.y <= 7) {
                     if(!sprite.moveTowards(0, 2, sprite.x, 1918)) {
                        player.setAction(0, 0);
                        player.velocityY = 2;
                        player.velocityX = 0;
                        player.applyVelocity();
                        bridgeMoving = true;
                        continue;
                     }
                     bridgeMoving = false;
                  }
                  continue;
               }
               if(!enemyBetween(1415, 1430) && player.velocityY >= 0 && Camera.isAbovePlatform(player, sprite)) {
                  if(sprite.y - player.y <= 7) {
                     if(!sprite.moveTowards(0, 2, sprite.x, 1678)) {
                        player.setAction(0, 0);
                        player.velocityY = 2;
                        player.velocityX = 0;
                        player.applyVelocity();
                        bridgeMoving = true;
                        continue;
                     }
                     bridgeMoving = false;
                  }
                  continue;
               }
               if(!enemyBetween(1170, 1195) && player.velocityY >= 0 && Camera.isAbovePlatform(player, sprite)) {
                  if(sprite.y - player.y <= 7) {
                     if(!sprite.moveTowards(0, 2, sprite.x, 1438)) {
                        player.setAction(0, 0);
                        player.velocityY = 2;
                        player.velocityX = 0;
                        player.applyVelocity();
                        bridgeMoving = true;
                        continue;
                     }
                     bridgeMoving = false;
                  }
                  continue;
               }
               if(!enemyBetween(935, 950) && player.velocityY >= 0 && Camera.isAbovePlatform(player, sprite)) {
                  if(sprite.y - player.y <= 7) {
                     if(!sprite.moveTowards(0, 2, sprite.x, 1198)) {
                        player.setAction(0, 0);
                        player.velocityY = 2;
                        player.velocityX = 0;
                        player.applyVelocity();
                        bridgeMoving = true;
                        continue;
                     }
                     bridgeMoving = false;
                  }
                  continue;
               }
               if(!enemyBetween(695, 715) && player.velocityY >= 0 && Camera.isAbovePlatform(player, sprite)) {
                  if(sprite.y - player.y <= 7) {
                     if(!sprite.moveTowards(0, 2, sprite.x, 958)) {
                        player.setAction(0, 0);
                        player.velocityY = 2;
                        player.velocityX = 0;
                        player.applyVelocity();
                        bridgeMoving = true;
                        continue;
                     }
                     bridgeMoving = false;
                  }
                  continue;
               }
               if(!enemyBetween(455, 470) && player.velocityY >= 0 && Camera.isAbovePlatform(player, sprite)) {
                  if(sprite.y - player.y <= 7) {
                     if(!sprite.moveTowards(0, 2, sprite.x, 718)) {
                        player.setAction(0, 0);
                        player.velocityY = 2;
                        player.velocityX = 0;
                        player.applyVelocity();
                        bridgeMoving = true;
                        continue;
                     }
                     bridgeMoving = false;
                  }
                  continue;
               }
               if(!enemyBetween(215, 238) && player.velocityY >= 0 && Camera.isAbovePlatform(player, sprite)) {
                  if(sprite.y - player.y <= 7) {
                     if(!sprite.moveTowards(0, 2, sprite.x, 478)) {
                        player.setAction(0, 0);
                        player.velocityY = 2;
                        player.velocityX = 0;
                        player.applyVelocity();
                        bridgeMoving = true;
                        continue;
                     }
                     bridgeMoving = false;
                  }
                  continue;
               }
               if(!enemyBetween(75, 90) && player.velocityY >= 0 && Camera.isAbovePlatform(player, sprite) && sprite.y - player.y <= 7) {
                  if(!sprite.moveTowards(0, 2, sprite.x, 239)) {
                     player.setAction(0, 0);
                     player.velocityY = 2;
                     player.velocityX = 0;
                     player.applyVelocity();
                     bridgeMoving = true;
                     continue;
                  }
                  bridgeMoving = false;
               }
               continue;

            // Bank 34 is a moving platform on stages 7 and 8. While the player stands within 8 px
            // above it and is not in actions 12, 14 or 15, it moves at 2 px per update toward x
            // 2375 on stage 7 or 1555 on stage 8. The checkpoint follows it 70 px behind and 27 px
            // up, and a player standing still is nudged 2 px. Other stages leave it in place.
            case 34:
               if(Camera.isAbovePlatform(player, sprite) && sprite.y - player.y <= 8 && player.action != 12 && player.action != 15 && player.action != 14) {
                  if(stageNumber == 7) {
                     if(!sprite.moveTowards(2, 0, 2375, sprite.y)) {
                        respawnX = sprite.x - 70;
                        respawnY = sprite.y - 27;
                        if(sprite.action != 1 && sprite.action != 2)
                           sprite.setAction(2, 0);
                        sprite.flipX = false;
                        if(player.velocityX == 0 && player.velocityY == 0) {
                           player.velocityX = 2;
                           player.applyVelocity();
                        }
                     }
                     continue;
                  }
                  if(stageNumber == 8 && !sprite.moveTowards(2, 0, 1555, sprite.y)) {
                     respawnX = sprite.x - 70;
                     respawnY = sprite.y - 27;
                     if(sprite.action != 1 && sprite.action != 2)
                        sprite.setAction(2, 0);
                     sprite.flipX = false;
                     if(player.velocityX == 0 && player.velocityY == 0) {
                        player.velocityX = 2;
                        player.applyVelocity();
                     }
                  }
               }
               continue;

            default:
               continue;
         }
      }
      // Items go last, so pickups chase the player's position after this update's movement.
      updateItems();
   }

   /**
    * Builds the current stage for loading step 1: background, Camera and sprites, then images,
    * which need the new Camera, then the effect pool, and finally snaps the camera 30 px ahead of
    * the player's facing.
    */
   private void loadStage()
   {
      try {
         sceneImage = Image.createImage("/changjing2.png");
      }
      catch(IOException ioexception) {
         ioexception.printStackTrace();
      }
      System.out.println("加载关卡：" + stageNumber);
      initStage();
      loadStageResources(stageNumber);
      effectSprites = new AnimatedSprite[2];
      for(int i = 0; i < effectSprites.length; i++) {
         effectSprites[i] = AnimatedSprite.create(38, 0, 0, (byte)2);
         effectSprites[i].visible = false;
      }
      level.updateCamera(player.facing == 1 ? player.x - 30 : player.x + 30, player.y, 100, 100);
   }

   /**
    * Loads the title's sprite and image resources, group 34, which has no tile pack.
    */
   private void loadTitleResources()
   {
      AnimatedSprite.loadResources(34);
      loadStageResources(34);
   }

   /**
    * Eases the camera toward a point 30 px ahead of the player's facing, passing 25 where
    * loadStage and focusRole pass 100; skipped during action 17 and while a script runs.
    */
   private final void followPlayer()
   {
      if(player != null && player.action != 17 && !scriptRunning)
         level.updateCamera(player.facing == 1 ? player.x - 30 : player.x + 30, player.y, 25, 25);
   }

   /**
    * Advances the game by one tick according to ImageBank.gameState. Most states only read keys
    * and call changeState; state 6 plays, 12 loads one step and 28 runs the script and the world
    * together.
    */
   public final void update()
   {
      switch(ImageBank.gameState) {
         // State 1, the splash, is advanced by draw only.
         case 1:
            return;

         case 2:
            if(ImageBank.isPressed(262176)) {
               switch(menuState) {
                  // New game: loadGame only learns whether a save exists, then the fields it read
                  // are overwritten with starting values, so play always begins at stage 0. With a
                  // save, state 19 asks first and resets again on confirm.
                  case 0:
                     loadGame();
                     if(hasSave)
                        changeState(19);
                     else
                        changeState(12);
                     hp = 200;
                     mp = 200;
                     attack = 50;
                     soul = 50;
                     stageNumber = 0;
                     scriptNum = 0;
                     gotLingzhi = false;
                     killedGuiFuZi = false;
                     return;
                  // Continue: without a record loadGame changes nothing, so the current values are
                  // used.
                  case 1:
                     loadGame();
                     changeState(12);
                     return;
                  case 2:
                     changeState(16);
                     return;
                  case 3:
                     changeState(3);
                     return;
                  case 4:
                     changeState(5);
                     return;
                  case 5:
                     changeState(17);
                     break;
                  default:
                     break;
               }
               return;
            }
            // Next and previous wrap over the six entries, and the title animation shows frame
            // menuState.
            if(ImageBank.isPressed(32832)) {
               menuState = menuState >= 5 ? 0 : (byte)(menuState + 1);
               titleSprite.setAction(13, menuState);
               return;
            }
            if(ImageBank.isPressed(16400)) {
               menuState = menuState <= 0 ? 5 : (byte)(menuState - 1);
               titleSprite.setAction(13, menuState);
               return;
            }
            break;

         case 3:
            // Back leaves help for the pause menu when menuSel is 11, and for the title otherwise.
            if(ImageBank.isPressed(131072)) {
               if(menuSel == 11) {
                  changeState(8);
                  menuSel = 1;
                  return;
               }
               changeState(2);
               return;
            }
            break;

         case 5:
            if(ImageBank.isPressed(131072)) {
               aboutScroll = 18;
               if(menuSel == 11) {
                  changeState(8);
                  menuSel = 1;
                  return;
               }
               changeState(2);
               return;
            }
            break;

         case 6:
            updateGame();
            followPlayer();
            level.tickFade();
            // The pause menu opens on key 65536, unless 131072 is pressed in the same update, which
            // opens the upgrade screen.
            if(!ImageBank.isPressed(131072) && ImageBank.isPressed(65536))
               changeState(8);
            else if(ImageBank.isPressed(131072))
               changeState(13);
            if(hp <= 0) {
               changeState(7);
               System.out.println("游戏结束");
               return;
            }
            break;

         // Game over: both keys refill hp and mp; 131072 goes to the cover, 65536 returns to play
         // at the current position.
         case 7:
            if(ImageBank.isPressed(131072)) {
               hp = 200;
               mp = 200;
               changeState(9);
               return;
            }
            if(ImageBank.isPressed(65536)) {
               hp = 200;
               mp = 200;
               changeState(6);
               return;
            }
            break;

         // Pause menu: 4100 and 8448 move the selection with wrap; 65536 resumes, opens help with
         // menuSel 11 so help returns here, or asks to leave for the title.
         case 8:
            if(ImageBank.isPressed(131072))
               changeState(6);
            if(ImageBank.isPressed(4100)) {
               menuSel = menuSel <= 0 ? menuItems.length - 1 : menuSel - 1;
               return;
            }
            if(ImageBank.isPressed(8448)) {
               menuSel = menuSel >= menuItems.length - 1 ? 0 : menuSel + 1;
               return;
            }
            if(ImageBank.isPressed(65536)) {
               switch(menuSel) {
                  case 0:
                     changeState(6);
                     return;
                  case 1:
                     menuSel = 11;
                     changeState(3);
                     return;
                  case 2:
                     changeState(15);
                     break;
                  default:
                     break;
               }
               return;
            }
            break;

         // Cover: confirm loads the title resources, resets the camera and the title animation,
         // and opens the title menu.
         case 9:
            if(ImageBank.isPressed(262176)) {
               stageNumber = 0;
               ImageBank.clearInputState();
               loadTitleResources();
               Camera.cameraX = 0;
               Camera.cameraY = 0;
               titleSprite = AnimatedSprite.create(3, 120, 190, (byte)2);
               titleSprite.setAction(12, 0);
               changeState(2);
               return;
            }
            break;

         case 12:
            if(loadNextStep()) {
               changeState(6);
               return;
            }
            break;

         // Upgrade screen. The commit runs for 65536, 131072 (which also returns to play), 8448
         // and 4100 (which also change row); then, in the same update, held 32832 and 16400 adjust
         // pendingSoul and the preview by 100 per update.
         case 13:
            if(ImageBank.isPressed(65536)) {
               switch(menuIndex) {
                  // This commits the preview for the row being left. A previewLevel of zero
                  // means "no preview" and leaves the stored level and exp untouched. Soul is charged
                  // pendingSoul. The same commit runs before the back, down and up keys, so a
                  // preview never carries over to another row.
                  case 0:
                     if(previewLevel != 0)
                        hpLevel = previewLevel;
                     if(previewLevel != 0)
                        hpExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 1:
                     if(previewLevel != 0)
                        mpLevel = previewLevel;
                     if(previewLevel != 0)
                        mpExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 2:
                     if(previewLevel != 0)
                        attackLevel = previewLevel;
                     if(previewLevel != 0)
                        attackExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 3:
                     if(previewLevel != 0)
                        defenseLevel = previewLevel;
                     if(previewLevel != 0)
                        defenseExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  default:
                     break;
               }
            } else if(ImageBank.isPressed(131072)) {
               switch(menuIndex) {
                  case 0:
                     if(previewLevel != 0)
                        hpLevel = previewLevel;
                     if(previewLevel != 0)
                        hpExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 1:
                     if(previewLevel != 0)
                        mpLevel = previewLevel;
                     if(previewLevel != 0)
                        mpExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 2:
                     if(previewLevel != 0)
                        attackLevel = previewLevel;
                     if(previewLevel != 0)
                        attackExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 3:
                     if(previewLevel != 0)
                        defenseLevel = previewLevel;
                     if(previewLevel != 0)
                        defenseExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  default:
                     break;
               }
               changeState(6);
            } else if(ImageBank.isPressed(8448)) {
               switch(menuIndex) {
                  case 0:
                     if(previewLevel != 0)
                        hpLevel = previewLevel;
                     if(previewLevel != 0)
                        hpExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 1:
                     if(previewLevel != 0)
                        mpLevel = previewLevel;
                     if(previewLevel != 0)
                        mpExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 2:
                     if(previewLevel != 0)
                        attackLevel = previewLevel;
                     if(previewLevel != 0)
                        attackExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 3:
                     if(previewLevel != 0)
                        defenseLevel = previewLevel;
                     if(previewLevel != 0)
                        defenseExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  default:
                     break;
               }
               // Rows wrap: down from 3 goes to 0, up from 0 goes to 3.
               menuIndex = menuIndex >= 3 ? 0 : menuIndex + 1;
            } else if(ImageBank.isPressed(4100)) {
               switch(menuIndex) {
                  case 0:
                     if(previewLevel != 0)
                        hpLevel = previewLevel;
                     if(previewLevel != 0)
                        hpExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 1:
                     if(previewLevel != 0)
                        mpLevel = previewLevel;
                     if(previewLevel != 0)
                        mpExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 2:
                     if(previewLevel != 0)
                        attackLevel = previewLevel;
                     if(previewLevel != 0)
                        attackExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  case 3:
                     if(previewLevel != 0)
                        defenseLevel = previewLevel;
                     if(previewLevel != 0)
                        defenseExp = previewExp;
                     soul -= pendingSoul;
                     previewLevel = 0;
                     previewExp = 0;
                     pendingSoul = 0;
                     break;
                  default:
                     break;
               }
               menuIndex = menuIndex <= 0 ? 3 : menuIndex - 1;
            }
            if(ImageBank.isHeld(32832)) {
               switch(menuIndex) {
                  case 0:
                     // pendingSoul rises by 100 on every update the key is held, as long as the
                     // step stays within soul. With soul 250 it stops at 200.
                     if(pendingSoul + 100 <= soul)
                        pendingSoul += 100;
                     // This is the upgrade preview. Every 1500 points make one level, and the
                     // remainder becomes the new exp. From hpLevel 1 and hpExp 1200, a pendingSoul
                     // of 400 gives level 1 + 1600/1500 = 2 and exp 1600 % 1500 = 100.
                     previewLevel = hpLevel + (hpExp + pendingSoul) / 1500;
                     previewExp = (hpExp + pendingSoul) % 1500;
                     return;
                  case 1:
                     if(pendingSoul + 100 <= soul)
                        pendingSoul += 100;
                     previewLevel = mpLevel + (mpExp + pendingSoul) / 1500;
                     previewExp = (mpExp + pendingSoul) % 1500;
                     return;
                  case 2:
                     if(pendingSoul + 100 <= soul)
                        pendingSoul += 100;
                     previewLevel = attackLevel + (attackExp + pendingSoul) / 1500;
                     previewExp = (attackExp + pendingSoul) % 1500;
                     return;
                  case 3:
                     if(pendingSoul + 100 <= soul)
                        pendingSoul += 100;
                     previewLevel = defenseLevel + (defenseExp + pendingSoul) / 1500;
                     previewExp = (defenseExp + pendingSoul) % 1500;
                     break;
                  default:
                     break;
               }
               return;
            }
            if(ImageBank.isHeld(16400)) {
               switch(menuIndex) {
                  case 0:
                     // pendingSoul drops by 100 while it is above 0. Starting from a multiple of
                     // 100, it never goes below 0.
                     if(pendingSoul > 0)
                        pendingSoul -= 100;
                     previewLevel = hpLevel + (hpExp + pendingSoul) / 1500;
                     previewExp = (hpExp + pendingSoul) % 1500;
                     return;
                  case 1:
                     if(pendingSoul > 0)
                        pendingSoul -= 100;
                     previewLevel = mpLevel + (mpExp + pendingSoul) / 1500;
                     previewExp = (mpExp + pendingSoul) % 1500;
                     return;
                  case 2:
                     if(pendingSoul > 0)
                        pendingSoul -= 100;
                     previewLevel = attackLevel + (attackExp + pendingSoul) / 1500;
                     previewExp = (attackExp + pendingSoul) % 1500;
                     return;
                  case 3:
                     if(pendingSoul > 0)
                        pendingSoul -= 100;
                     previewLevel = defenseLevel + (defenseExp + pendingSoul) / 1500;
                     previewExp = (defenseExp + pendingSoul) % 1500;
                     break;
                  default:
                     break;
               }
            }
            break;

         // A text version of the title menu; confirm is key 65536 held, and the entries act as on
         // the title screen.
         case 14:
            if(ImageBank.isHeld(65536)) {
               switch(menuState) {
                  case 0:
                     loadGame();
                     if(hasSave) {
                        changeState(19);
                        return;
                     }
                     changeState(12);
                     return;
                  case 1:
                     loadGame();
                     changeState(12);
                     return;
                  case 2:
                     changeState(16);
                     return;
                  case 3:
                     changeState(3);
                     return;
                  case 4:
                     changeState(5);
                     return;
                  case 5:
                     changeState(17);
                     break;
                  default:
                     break;
               }
               return;
            }
            if(ImageBank.isPressed(8448)) {
               menuState = menuState >= 5 ? 0 : (byte)(menuState + 1);
               return;
            }
            if(ImageBank.isPressed(4100)) {
               menuState = menuState <= 0 ? 5 : (byte)(menuState - 1);
               return;
            }
            break;

         // Confirm leaving to the title: 65536 goes to the cover, 131072 back to the pause menu.
         case 15:
            if(ImageBank.isPressed(65536)) {
               changeState(9);
               return;
            }
            if(ImageBank.isPressed(131072)) {
               changeState(8);
               return;
            }
            break;

         // More games: 65536 hands a fixed request to the platform and then sets GameMIDlet.Exit;
         // a failed request is printed and the exit still happens.
         case 16:
            if(ImageBank.isPressed(65536)) {
               try {
                  Renderer.midlet.platformRequest("http://games.example/more");
               }
               catch(ConnectionNotFoundException connectionnotfoundexception) {
                  connectionnotfoundexception.printStackTrace();
               }
               GameMIDlet.Exit = true;
               return;
            }
            if(ImageBank.isPressed(131072)) {
               changeState(2);
               return;
            }
            break;

         // Exit confirmation leads to state 18, which offers the same request before exiting; its
         // back key exits too.
         case 17:
            if(ImageBank.isPressed(65536)) {
               changeState(18);
               return;
            }
            if(ImageBank.isPressed(131072)) {
               changeState(2);
               return;
            }
            break;

         case 18:
            if(ImageBank.isPressed(65536)) {
               try {
                  Renderer.midlet.platformRequest("http://games.example/more");
               }
               catch(ConnectionNotFoundException connectionnotfoundexception) {
                  connectionnotfoundexception.printStackTrace();
               }
               GameMIDlet.Exit = true;
               return;
            }
            if(ImageBank.isPressed(131072)) {
               GameMIDlet.Exit = true;
               return;
            }
            break;

         // New game over an existing save: confirm resets progress as the title's new game does
         // and loads stage 0.
         case 19:
            if(ImageBank.isPressed(65536)) {
               hp = 200;
               mp = 200;
               attack = 50;
               soul = 50;
               stageNumber = 0;
               scriptNum = 0;
               gotLingzhi = false;
               killedGuiFuZi = false;
               changeState(12);
               return;
            }
            if(ImageBank.isPressed(131072)) {
               changeState(2);
               return;
            }
            break;

         // Script state: a ready dialog line takes the update, otherwise the runner steps. When
         // the runner finishes, scriptRunning is cleared; script 10 leads to the cover, others
         // advance scriptNum and return to play. The rest of this branch still runs in the same
         // tick.
         case 28:
            if(Dialog.lineReady)
               Dialog.getInstance().advance();
            else
               scriptRunner.runScripts();
            if(scriptRunner.isFinished()) {
               System.out.println("脚本全部执行完；");
               scriptRunning = false;
               if(scriptNum == 10) {
                  changeState(9);
               } else {
                  scriptNum++;
                  // On stage 33 the player is lifted 8 px after each script.
                  if(stageNumber == 33)
                     player.y = player.y - 8;
                  changeState(6);
               }
            }
            ScriptRunner.tickFade();
            updateGame();
            // On stage 9 a walking player is held in idle during scripts.
            if(player.action == 2 && stageNumber == 9)
               player.setAction(0, 0);
            followPlayer();
            level.tickFade();
            // Messages queued through showMessage are timed out here.
            if(!messages.isEmpty()) {
               updateMessage();
               return;
            }
            break;

         default:
            break;
      }
   }

   /**
    * Loads or frees the images a state needs, then switches ImageBank.gameState. Entering state 6 or
    * 28 frees the cover and loading images. On stage 31 the player moves 50 px right as a script
    * starts, and as state 6 is entered from loading or from a script's end, not from the menus.
    */
   private void changeState(int state) {
      switch(state) {
         case 2:
            try {
               if(coverImage == null)
                  coverImage = Image.createImage("/cover.png");
            }
            catch(IOException ioexception) {
               ioexception.printStackTrace();
            }
            break;

         case 6:
            coverImage = null;
            loadingImage = null;
            if(stageNumber == 31 && (ImageBank.gameState == 12 || ImageBank.gameState == 28))
               player.setPosition(player.x + 50, player.y);
            break;

         case 9:
            try {
               if(coverImage == null)
                  coverImage = Image.createImage("/cover.png");
            }
            catch(IOException ioexception) {
               ioexception.printStackTrace();
            }
            break;

         case 12:
            try {
               if(loadingImage == null)
                  loadingImage = Image.createImage("/loading.png");
            }
            catch(IOException ioexception) {
               ioexception.printStackTrace();
            }
            break;

         // The upgrade screen reloads its image and cursor sprite every time it is entered.
         case 13:
            try {
               infoImage = Image.createImage("/infor.png");
            }
            catch(IOException ioexception) {
               ioexception.printStackTrace();
            }
            infoCursor = AnimatedSprite.create(2, 0, 0, (byte)2);
            break;

         case 28:
            coverImage = null;
            loadingImage = null;
            // A runner is built only when scriptRunning is false, so triggers repeated during a
            // script do not restart it. scriptRunning stays true until the runner finishes in
            // update.
            if(!scriptRunning) {
               scriptRunner = new ScriptRunner();
               scriptRunner.loadScript(scriptNum);
               scriptRunning = true;
               if(stageNumber == 31)
                  player.setPosition(player.x + 50, player.y);
            }
            break;

         default:
            break;
      }
      ImageBank.gameState = state;
   }

   /**
    * Performs one loading step per call and returns true once loadStep reaches loadSteps,
    * resetting it to 0. With loadSteps 10 loading takes ten calls; steps 2 and 6 to 9 only advance
    * the bar.
    */
   private boolean loadNextStep()
   {
      System.out.println("loading_stap: " + loadStep);
      switch(loadStep) {
         case 0:
            // Dropping the old layers and Camera lets the previous stage's sprites be collected
            // before the new one is built.
            if(level != null) {
               SpriteManager.layers = null;
               level = null;
            }
            ImageBank.clearInputState();
            loadStep++;
            break;

         case 1:
            loadStage();
            loadStep++;
            break;

         case 2:
            loadStep++;
            break;

         case 3:
            for(int i = 0; i < SpriteManager.layers[7].length; i++) {
               // This is the arrival door. A door's subPhase holds its own id, taken from the
               // entry's kind. The player is placed 10 px above it and the door is hidden so it is
               // not touched again at once. updateItems shows it again once the player is more
               // than 35 px away horizontally.
               if(SpriteManager.layers[7][i].resourceId == 25 && SpriteManager.layers[7][i].subPhase == tempDoor) {
                  System.out.println("看这里发生了什么 loading case 3  temp_door" + tempDoor);
                  player.setPosition(SpriteManager.layers[7][i].x, SpriteManager.layers[7][i].y - 10);
                  SpriteManager.layers[7][i].visible = false;
               }
            }
            loadStep++;
            break;

         case 4:
            // Builds the HUD sprites and bar image that drawHud reads, so play must not be drawn
            // before this step.
            hudSprite = AnimatedSprite.create(1, 0, 0, (byte)2);
            hudSprite.setAction(0, 0);
            menuIcon = AnimatedSprite.create(1, 0, 0, (byte)2);
            menuIcon.setAction(0, 0);
            try {
               uiBarImage = Image.createImage("/UIred.png");
            }
            catch(IOException ioexception) {
               ioexception.printStackTrace();
            }
            loadStep++;
            break;

         case 5:
            // A script found here switches to state 28 through loadScript, so the stage opens with
            // its script; stage 24 skips this check.
            if(stageNumber != 24)
               checkScriptTrigger();
            loadStep++;
            break;

         default:
            loadStep++;
            break;
      }
      if(loadStep >= loadSteps) {
         loadStep = 0;
         return true;
      }
      return false;
   }

   /**
    * Draws text from a digit strip: font 0 uses the red strip and digits, font 1 the white strip
    * and slashDigits, each loaded on first use. The cell width is image width divided by the glyph
    * count, each character comes from column index * width, and characters are drawn 1 px apart.
    * Example: a 100 px red strip gives 10 px cells, and '0', at index 9, comes from column 90.
    */
   private void drawNumber(int font, String text, Graphics graphics, int x, int y, int scale)
   {
      int drawX = x;
      if(font == 0) {
         if(redDigitsImage == null) {
            try {
               redDigitsImage = Image.createImage("/hongzi.png");
            }
            catch(IOException ioexception) {
               ioexception.printStackTrace();
            }
         }
         int charWidth = redDigitsImage.getWidth() / digits.length();
         int height = redDigitsImage.getHeight();
         for(int i = 0; i < text.length(); i++) {
            int index = digits.indexOf(text.substring(i, i + 1));
            drawRegion(graphics, redDigitsImage, index * charWidth, 0, charWidth, height, drawX, y);
            drawX += charWidth + 1;
         }
         return;
      }
      if(font == 1) {
         if(whiteDigitsImage == null) {
            try {
               whiteDigitsImage = Image.createImage("/baizi.png");
            }
            catch(IOException ioexception) {
               ioexception.printStackTrace();
            }
         }
         int charWidth = whiteDigitsImage.getWidth() / slashDigits.length();
         int height = whiteDigitsImage.getHeight();
         for(int i = 0; i < text.length(); i++) {
            int index = slashDigits.indexOf(text.substring(i, i + 1));
            drawRegion(graphics, whiteDigitsImage, index * charWidth, 0, charWidth, height, drawX, y);
            drawX += charWidth + 1;
         }
      }
   }

   /**
    * Draws one cell of a strip: the clip is narrowed to the destination rectangle, the strip is
    * drawn srcX px to the left so the cell lands at destX, and the previous clip is restored.
    */
   private static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY)
   {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(destX, destY, width, height);
      graphics.drawImage(image, destX - srcX, destY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws the menu label and the HUD. The HUD plays animation 1 in weapon mode and 2 otherwise,
    * restarting when the mode changes and re-entering at its current frame after each play; the
    * bars show only on frame 10. Bar width is proportional: a 100 px bar at 150 of 200 hp shows 75
    * px, and the mp bar uses width - 8.
    */
   private void drawHud(Graphics graphics)
   {
      graphics.setColor(0xffff00);
      graphics.drawString("菜单", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
      if(hudSprite.action != (weaponMode ? 1 : 2))
         hudSprite.setAction(weaponMode ? 1 : 2, 0);
      if(hudSprite.playOnce())
         hudSprite.setAction(weaponMode ? 1 : 2, hudSprite.frameIndex);
      hudSprite.setPosition(Camera.cameraX + 60, Camera.cameraY + 40);
      hudSprite.draw(graphics);
      if(hudSprite.frameIndex == 10) {
         graphics.setClip(43, 3, uiBarImage.getWidth() * hp / maxHp, 7);
         graphics.drawImage(uiBarImage, 43, 3, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 240, 320);
         graphics.setClip(43, 10, (uiBarImage.getWidth() - 8) * mp / maxMp, 20);
         graphics.drawImage(uiBarImage, 43, 4, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 240, 320);
      }
   }

   /**
    * Draws the cover and the title animation: action 12 plays once, then action 13 at frame
    * menuState shows the selection. The camera is zeroed here on every frame.
    */
   private void drawTitle(Graphics graphics)
   {
      graphics.drawImage(coverImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      Camera.cameraX = 0;
      Camera.cameraY = 0;
      if(titleSprite == null) {
         titleSprite = AnimatedSprite.create(3, 120, 190, (byte)2);
         titleSprite.setAction(12, 0);
      }
      titleSprite.setPosition(120, 180);
      titleSprite.draw(graphics);
      if(titleSprite.action != 13 && titleSprite.playOnce())
         titleSprite.setAction(13, menuState);
   }

   /**
    * Draws the about text and scrolls it up 1 px per frame when its last line index reaches the
    * number of lines that fit in 260 px; once scrolled past its own height it restarts at 0.
    * Example: with 20 px lines the threshold is 13.
    */
   private void drawAbout(Graphics graphics)
   {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      int lines = drawWrappedText(graphics, aboutText, 16, aboutScroll + 10 + 6, 208, graphics.getFont(), -1, 0, Graphics.TOP | Graphics.LEFT);
      if(260 / graphics.getFont().getHeight() <= lines) {
         aboutScroll--;
         if(aboutScroll < -lines * graphics.getFont().getHeight())
            aboutScroll = 0;
      }
      graphics.setColor(0xffffff);
      graphics.drawString("返回", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
   }

   /**
    * Same as drawAbout for the help text, with drawing clipped to 220 x 280 px at 10, 10.
    */
   private void drawHelp(Graphics graphics)
   {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setClip(10, 10, 220, 280);
      int lines = drawWrappedText(graphics, helpText, 16, helpScroll + 10 + 6, 208, graphics.getFont(), -1, 0, Graphics.TOP | Graphics.LEFT);
      if(260 / graphics.getFont().getHeight() <= lines) {
         helpScroll--;
         if(helpScroll < -lines * graphics.getFont().getHeight())
            helpScroll = 0;
      }
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0xffffff);
      graphics.drawString("返回", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
   }

   // returns the index of the last line drawn
   private static int drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, Font font, int color, int style, int anchor)
   {
      // Breaks a line at a newline, which is consumed, or before the character that would pass
      // maxWidth, which then starts the next line. Lines are drawn through Renderer.drawText one
      // font height apart, and the final partial line is drawn after the loop. Example: "ab\ncd"
      // draws two lines and returns 1.
      graphics.setFont(font);
      StringBuffer buffer = new StringBuffer();
      int lineWidth = 0;
      int index = 0;
      int line = 0;
      while(index < text.length()) {
         char ch = text.charAt(index);
         if(lineWidth + font.charWidth(text.charAt(index)) <= maxWidth && ch != '\n') {
            lineWidth += font.charWidth(text.charAt(index));
            buffer.append(text.charAt(index));
            index++;
            continue;
         }
         Renderer.drawText(graphics, buffer.toString(), x, y + line * font.getHeight(), color, 0, Graphics.TOP | Graphics.LEFT);
         buffer.delete(0, buffer.length());
         lineWidth = 0;
         line++;
         if(ch == '\n')
            index++;
      }
      Renderer.drawText(graphics, buffer.toString(), x, y + line * font.getHeight(), color, 0, Graphics.TOP | Graphics.LEFT);
      return line;
   }

   /**
    * Draws the upgrade screen. Rows are 55 px apart, each with a marker and cursor from infoCursor
    * actions 5 and 4, level and exp numbers, and an exp bar clipped to 110 * exp / 1500 px. The
    * selected row shows preview values while previewLevel is non-zero. Example: exp 750 draws a 55
    * px bar.
    */
   private void drawInfo(Graphics graphics)
   {
      graphics.drawImage(infoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      infoCursor.setAction(5, 0);
      if(menuIndex == 0)
         infoCursor.setPosition(Camera.cameraX + 20, Camera.cameraY + 87);
      else if(menuIndex == 1)
         infoCursor.setPosition(Camera.cameraX + 20, Camera.cameraY + 142);
      else if(menuIndex == 2)
         infoCursor.setPosition(Camera.cameraX + 20, Camera.cameraY + 197);
      else if(menuIndex == 3)
         infoCursor.setPosition(Camera.cameraX + 20, Camera.cameraY + 252);
      infoCursor.draw(graphics);
      infoCursor.setAction(4, 0);
      if(menuIndex == 0)
         infoCursor.setPosition(Camera.cameraX + 80, Camera.cameraY + 84);
      else if(menuIndex == 1)
         infoCursor.setPosition(Camera.cameraX + 80, Camera.cameraY + 139);
      else if(menuIndex == 2)
         infoCursor.setPosition(Camera.cameraX + 80, Camera.cameraY + 194);
      else if(menuIndex == 3)
         infoCursor.setPosition(Camera.cameraX + 80, Camera.cameraY + 249);
      infoCursor.draw(graphics);
      drawNumber(0, (menuIndex == 0 && previewLevel != 0 ? previewLevel : hpLevel) + "", graphics, 130, 60, 1);
      drawNumber(1, (menuIndex == 0 && previewLevel != 0 ? previewExp : hpExp) + "\\" + 1500, graphics, 170,
            60, 1);
      drawNumber(0, (menuIndex == 1 && previewLevel != 0 ? previewLevel : mpLevel) + "", graphics, 130, 114, 1);
      drawNumber(1, (menuIndex == 1 && previewLevel != 0 ? previewExp : mpExp) + "\\" + 1500, graphics, 170,
            114, 1);
      drawNumber(0, (menuIndex == 2 && previewLevel != 0 ? previewLevel : attackLevel) + "", graphics, 130, 170, 1);
      drawNumber(1, (menuIndex == 2 && previewLevel != 0 ? previewExp : attackExp) + "\\" + 1500, graphics, 170,
            170, 1);
      drawNumber(0, (menuIndex == 3 && previewLevel != 0 ? previewLevel : defenseLevel) + "", graphics, 130, 224, 1);
      drawNumber(1, (menuIndex == 3 && previewLevel != 0 ? previewExp : defenseExp) + "\\" + 1500, graphics, 170,
            224, 1);
      // The displayed soul is reduced by the uncommitted pendingSoul.
      drawNumber(1, (soul - pendingSoul) + "", graphics, 110, 290, 1);
      graphics.setClip(96, 70, 110 * (menuIndex == 0 && previewLevel != 0 ? previewExp : hpExp) / 1500, 40);
      infoCursor.setAction(0, 0);
      infoCursor.setPosition(Camera.cameraX + 207, Camera.cameraY + 80);
      infoCursor.draw(graphics);
      graphics.setClip(0, 0, 240, 320);
      graphics.setClip(96, 125, 110 * (menuIndex == 1 && previewLevel != 0 ? previewExp : mpExp) / 1500, 40);
      infoCursor.setAction(1, 0);
      infoCursor.setPosition(Camera.cameraX + 207, Camera.cameraY + 135);
      infoCursor.draw(graphics);
      graphics.setClip(0, 0, 240, 320);
      graphics.setClip(96, 180, 110 * (menuIndex == 2 && previewLevel != 0 ? previewExp : attackExp) / 1500, 40);
      infoCursor.setAction(2, 0);
      infoCursor.setPosition(Camera.cameraX + 207, Camera.cameraY + 190);
      infoCursor.draw(graphics);
      graphics.setClip(0, 0, 240, 320);
      graphics.setClip(96, 234, 110 * (menuIndex == 3 && previewLevel != 0 ? previewExp : defenseExp) / 1500, 40);
      infoCursor.setAction(3, 0);
      infoCursor.setPosition(Camera.cameraX + 207, Camera.cameraY + 244);
      infoCursor.draw(graphics);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Returns the index of the levelGroups entry listing door; if a door appears in several entries
    * the last wins, and an unknown door gives stage 0. Example: door 42 is in entry 14.
    */
   private byte stageForDoor(byte door)
   {
      byte stage = 0;
      for(int i = 0; i < levelGroups.length; i++) {
         for(int j = 0; j < levelGroups[i].length; j++) {
            if(door == levelGroups[i][j])
               stage = (byte) i;
         }
      }
      return stage;
   }

   /**
    * Draws one water band between x left and right. waveFrame moves 1 px per call and wraps past
    * the wave width, and every call advances it, so three calls per frame move it 3 px. Type 1
    * scrolls left, type 2 scrolls right half a wave lower, type 3 stacks the water and sea images
    * twice. The clip is half a wave high, widened to full height for type 3.
    */
   private void drawWaveBand(Graphics graphics, int type, int left, int top, int right)
   {
      waveFrame = waveFrame > waveImage.getWidth() ? 0 : waveFrame + 1;
      graphics.setClip(left, top - (waveImage.getHeight() >> 1) + 2, right - left, waveImage.getHeight() / 2);
      for(int i = 0; i < (right - left) / waveImage.getWidth() + 2; i++) {
         if(type == 1) {
            graphics.drawImage(waveImage, left - waveFrame + i * waveImage.getWidth(), top, Graphics.LEFT | Graphics.BOTTOM);
         } else if(type == 2) {
            graphics.drawImage(waveImage, left - waveImage.getWidth() + waveFrame + i * waveImage.getWidth(), top + (waveImage.getHeight() >> 1), Graphics.LEFT | Graphics.BOTTOM);
         } else if(type == 3) {
            graphics.setClip(left, 0, right - left, 320);
            graphics.drawImage(waterImage, left, top, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(waterImage, left, top + seaImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(seaImage, left, top, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(seaImage, left, top + seaImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
         }
      }
      graphics.setClip(0, 0, 240, 320);
   }

   private static void fillScreen(int color, Graphics graphics)
   {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Draws the current state. State 6 layers the background, far and middle water bands on stages
    * 7 to 9, the map, the near band, effects, the save notice and the HUD; state 28 adds script
    * bars, dialog and messages on top.
    */
   public final void draw(Graphics graphics)
   {
      switch(ImageBank.gameState) {
         // Splash timeline by tick: below 0 image 9; from 0 image 0 as backdrop; ticks 1 to 10
         // show images 1, 2 and 3 left to right; ticks 11 to 25 bring in images 4 to 6 cycling in
         // the centre, then left, then right; from 26 the slots settle one by one on images 1, 7
         // and 8; tick 45 enters state 9 and frees the images. An exception skips the rest of that
         // frame.
         case 1:
            startAnimTick++;
            try {
               if(startAnimTick < 0)
                  graphics.drawImage(startImages[9], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
               if(startAnimTick >= 0)
                  graphics.drawImage(startImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
               if(startAnimTick > 0 && startAnimTick < 11) {
                  graphics.drawImage(startImages[2], 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[1], 120 - startImages[2].getWidth() - 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[3], 120 + startImages[2].getWidth() + 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  break;
               }
               if(startAnimTick > 0 && startAnimTick < 16) {
                  graphics.drawImage(startImages[4 + startAnimTick % 3], 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                  break;
               }
               if(startAnimTick > 0 && startAnimTick < 20) {
                  graphics.drawImage(startImages[4 + startAnimTick % 3], 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[4 + (startAnimTick + 2) % 3], 120 - startImages[2].getWidth() - 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  break;
               }
               if(startAnimTick > 0 && startAnimTick < 26) {
                  graphics.drawImage(startImages[4 + startAnimTick % 3], 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[4 + (startAnimTick + 2) % 3], 120 - startImages[2].getWidth() - 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[4 + (startAnimTick + 2) % 3], 120 + startImages[2].getWidth() + 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  break;
               }
               if(startAnimTick > 0 && startAnimTick < 30) {
                  graphics.drawImage(startImages[1], 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[4 + (startAnimTick + 2) % 3], 120 - startImages[2].getWidth() - 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[4 + (startAnimTick + 2) % 3], 120 + startImages[2].getWidth() + 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  break;
               }
               if(startAnimTick > 0 && startAnimTick < 34) {
                  graphics.drawImage(startImages[1], 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[7], 120 - startImages[2].getWidth() - 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[4 + (startAnimTick + 2) % 3], 120 + startImages[2].getWidth() + 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  break;
               }
               if(startAnimTick > 0 && startAnimTick < 45) {
                  graphics.drawImage(startImages[1], 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[7], 120 - startImages[2].getWidth() - 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[8], 120 + startImages[2].getWidth() + 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  break;
               }
               if(startAnimTick > 0 && startAnimTick == 45) {
                  changeState(9);
                  graphics.drawImage(startImages[1], 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[7], 120 - startImages[2].getWidth() - 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(startImages[8], 120 + startImages[2].getWidth() + 2, 148, Graphics.HCENTER | Graphics.VCENTER);
                  for(int i = 0; i < startImages.length; i++)
                     startImages[i] = null;

               }
               return;
            }
            catch(Exception exception) {
               return;
            }

         case 2:
            drawTitle(graphics);
            return;

         case 3:
            drawHelp(graphics);
            return;

         case 5:
            drawAbout(graphics);
            return;

         case 6:
            graphics.drawImage(sceneImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            // Stage 9's bands stop at screen x 360 - cameraX, and stage 7's front band starts at
            // world x 205.
            if(stageNumber == 7 || stageNumber == 8)
               drawWaveBand(graphics, 2, 0, 288 - Camera.cameraY, 240);
            else
            if(stageNumber == 9)
               drawWaveBand(graphics, 2, 0, 288 - Camera.cameraY, 360 - Camera.cameraX);
            if(stageNumber == 7 || stageNumber == 8)
               drawWaveBand(graphics, 3, 0, 291 - Camera.cameraY, 240);
            else
            if(stageNumber == 9)
               drawWaveBand(graphics, 3, 0, 291 - Camera.cameraY, 360 - Camera.cameraX);
            level.render(graphics);
            if(stageNumber == 7)
               drawWaveBand(graphics, 1, Camera.cameraX <= 205 ? 205 - Camera.cameraX : 0, 291 - Camera.cameraY, 240);
            else
            if(stageNumber == 8)
               drawWaveBand(graphics, 1, 0, 291 - Camera.cameraY, 240);
            else
            if(stageNumber == 9)
               drawWaveBand(graphics, 1, 0, 291 - Camera.cameraY, 360 - Camera.cameraX);
            drawEffects(graphics);
            drawSaveHint(graphics);
            drawHud(graphics);
            return;

         case 7:
            fillScreen(0, graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("主角已经被打死", 120, 130, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("按确认继续游戏", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("按退出返回菜单", 120, 190, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("确认", 0, 315, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("退出", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
            return;

         case 8:
            drawPauseMenu(graphics);
            return;

         case 9:
            graphics.drawImage(coverImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(0xff0000);
            graphics.drawString("按确定键进入游戏", 120, 290, Graphics.HCENTER | Graphics.BOTTOM);
            return;

         case 12: {
            fillScreen(0xffffff, graphics);
            // Loading bar: left is (240 - width/2) / 2, since the shift applies after the
            // subtraction. The image's right half is drawn in a half-width window, then its left
            // half, 2 px over, in a window growing from the bottom by height / loadSteps px per
            // step. Example: a 100 px image at loadStep 4 shows 40 px.
            int left = 240 - (loadingImage.getWidth() >> 1) >> 1;
            int top = 320 - loadingImage.getHeight() >> 1;
            int halfWidth = loadingImage.getWidth() >> 1;
            int height = loadingImage.getHeight();
            graphics.setClip(left, top, halfWidth, height);
            graphics.drawImage(loadingImage, left - (loadingImage.getWidth() >> 1), top, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left, (top + height) - (height / loadSteps) * loadStep, halfWidth, (height / loadSteps) * loadStep);
            graphics.drawImage(loadingImage, left + 2, top, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            return;
         }

         case 13:
            drawInfo(graphics);
            return;

         // Text menu: entry 2 is drawn red, and the selected entry is redrawn yellow over it.
         case 14: {
            String[] items = {"新的开始", "继续游戏", "更多游戏", "游戏帮助", "游戏关于", "退出游戏"};
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            for(int i = 0; i < items.length; i++) {
               if(i == 2) {
                  graphics.setColor(0xff0000);
                  graphics.drawString(items[i], 120, i * 20, Graphics.HCENTER | Graphics.TOP);
               } else {
                  graphics.setColor(0xffffff);
                  graphics.drawString(items[i], 120, i * 20, Graphics.HCENTER | Graphics.TOP);
               }
               if(menuState == i) {
                  graphics.setColor(0xffff00);
                  graphics.drawString(items[menuState], 120, i * 20, Graphics.HCENTER | Graphics.TOP);
               }
            }
            graphics.setColor(0xffffff);
            graphics.drawString("确认", 0, 315, Graphics.LEFT | Graphics.BOTTOM);
            return;
         }

         case 15:
            fillScreen(0, graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("是否返回主菜单", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("确认", 0, 315, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("返回", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
            return;

         case 16:
            fillScreen(0, graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("更多精彩游戏", 120, 130, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("尽在游戏频道", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("wap.games.example", 120, 190, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("确认", 0, 315, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("返回", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
            return;

         case 17:
            fillScreen(0, graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("是否退出游戏", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("确认", 0, 315, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("返回", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
            return;

         case 18:
            fillScreen(0, graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("更多精彩游戏", 120, 130, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("尽在游戏频道", 120, 160, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("wap.games.example", 120, 190, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("确认", 0, 315, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("退出", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
            return;

         case 19:
            fillScreen(0, graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("开始游戏将删除原", 120, 160, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("来记录，是否继续", 120, 200, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("确定", 0, 315, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("返回", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
            return;

         case 28:
            graphics.drawImage(sceneImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            if(stageNumber == 7 || stageNumber == 8)
               drawWaveBand(graphics, 2, 0, 288 - Camera.cameraY, 240);
            else
            if(stageNumber == 9)
               drawWaveBand(graphics, 2, 0, 288 - Camera.cameraY, 360 - Camera.cameraX);
            if(stageNumber == 7 || stageNumber == 8)
               drawWaveBand(graphics, 3, 0, 291 - Camera.cameraY, 240);
            else
            if(stageNumber == 9)
               drawWaveBand(graphics, 3, 0, 291 - Camera.cameraY, 360 - Camera.cameraX);
            level.render(graphics);
            if(stageNumber == 7)
               drawWaveBand(graphics, 1, Camera.cameraX <= 205 ? 205 - Camera.cameraX : 0, 291 - Camera.cameraY, 240);
            else
            if(stageNumber == 8)
               drawWaveBand(graphics, 1, 0, 291 - Camera.cameraY, 240);
            else
            if(stageNumber == 9)
               drawWaveBand(graphics, 1, 0, 291 - Camera.cameraY, 360 - Camera.cameraX);
            drawEffects(graphics);
            drawSaveHint(graphics);
            drawHud(graphics);
            ScriptRunner.drawBars(graphics);
            if(Dialog.lineReady) {
               Dialog.getInstance().draw(graphics);
            } else {
               Dialog.getInstance();
            }
            Camera.drawMessage(graphics);
            if(!messages.isEmpty())
               drawMessage(graphics);
            break;

         default:
            break;
      }
   }

   /**
    * Writes record 0: hp, mp, attack, soul, stage and scriptNum as ints, then gotLingzhi and
    * killedGuiFuZi as booleans; loadGame must read the same order. hasSave is set before writing,
    * and an IOException is only printed. Always returns true.
    */
   private boolean saveGame()
   {
      hasSave = true;
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);
         output.writeInt(hp);
         output.writeInt(mp);
         output.writeInt(attack);
         output.writeInt(soul);
         output.writeInt(stageNumber);
         output.writeInt(scriptNum);
         output.writeBoolean(gotLingzhi);
         output.writeBoolean(killedGuiFuZi);
         System.out.println("save  player_hp:" + hp);
         System.out.println("save  player_mp:" + mp);
         System.out.println("save  player_att:" + attack);
         System.out.println("save  player_soul" + soul);
         System.out.println("save curStageNumber:" + stageNumber);
         System.out.println("save scriptNum:" + scriptNum);
         System.out.println("save isGetLingzhi:" + gotLingzhi);
         System.out.println("save isKillGuiFuZi:" + killedGuiFuZi);
         Tools.saveRecord(0, stream.toByteArray());
         stream.close();
         output.close();
      }
      catch(IOException ioexception) {
         ioexception.printStackTrace();
      }
      return true;
   }

   /**
    * Reads record 0 in saveGame's order. A RuntimeException from loadRecord is taken as no record:
    * hasSave becomes false and no field changes. Always returns true.
    */
   private boolean loadGame()
   {
      try {
         ByteArrayInputStream stream;
         try {
            stream = new ByteArrayInputStream(Tools.loadRecord(0));
         }
         catch(RuntimeException runtimeexception) {
            hasSave = false;
            runtimeexception.printStackTrace();
            System.out.println("没有记录！！！");
            return true;
         }
         hasSave = true;
         DataInputStream input = new DataInputStream(stream);
         hp = input.readInt();
         mp = input.readInt();
         attack = input.readInt();
         soul = input.readInt();
         stageNumber = input.readInt();
         scriptNum = input.readInt();
         gotLingzhi = input.readBoolean();
         killedGuiFuZi = input.readBoolean();
         System.out.println("load  player_hp:" + hp);
         System.out.println("load  player_mp:" + mp);
         System.out.println("load  player_att:" + attack);
         System.out.println("load  player_soul" + soul);
         System.out.println("load curStageNumber:" + stageNumber);
         System.out.println("load scriptNum:" + scriptNum);
         System.out.println("load isGetLingzhi:" + gotLingzhi);
         System.out.println("load isKillGuiFuZi:" + killedGuiFuZi);
         input.close();
         stream.close();
      }
      catch(IOException ioexception) {
         hasSave = false;
         ioexception.printStackTrace();
      }
      return true;
   }

   /**
    * Draws the pause entries from y 80, one font height apart, with the selection in yellow.
    */
   private void drawPauseMenu(Graphics graphics)
   {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      for(int i = 0; i < menuItems.length; i++) {
         if(i == menuSel)
            graphics.setColor(0xffff00);
         else
            graphics.setColor(0xffffff);
         graphics.drawString(menuItems[i], 120, 80 + graphics.getFont().getHeight() * i, Graphics.HCENTER | Graphics.TOP);
      }
      graphics.setColor(0xffffff);
      graphics.drawString("确认", 0, 315, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawString("返回", 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
   }

   /**
    * Places a role: 0 is the player; other ids are looked up by resourceId in the layer layerOf
    * gives, and only the first match moves. Returns false when none is found.
    */
   public final boolean setRolePosition(int roleId, int x, int y)
   {
      if(roleId == 0) {
         player.setPosition(x, y);
         return true;
      }
      for(int i = 0; i < SpriteManager.layers[layerOf(roleId)].length; i++) {
         if(SpriteManager.layers[layerOf(roleId)][i].resourceId == roleId) {
            SpriteManager.layers[layerOf(roleId)][i].setPosition(x, y);
            return true;
         }
      }
      System.out.println("没找到需要设置坐标的人物 --  setRolePos  " + roleId);
      return false;
   }

   /**
    * Layer holding each role id: the player in 3, bank 34 in 11, 39 in 9, 41 in 7 and the bosses
    * 54 to 56 in 5. Any other id maps to layer 0.
    */
   private static int layerOf(int roleId)
   {
      switch(roleId) {
         case 0:
            return 3;
         case 34:
            return 11;
         case 39:
            return 9;
         case 41:
            return 7;
         case 54:
         case 55:
         case 56:
            return 5;
         default:
            return 0;
      }
   }

   /**
    * Creates a role at x, y with the given action. Role 0 puts the current player sprite into
    * layer 3 and sets it idle; bosses and banks 39 and 34 are created in their layerOf layer with
    * a stats array. Unknown ids return false.
    */
   public final boolean createRole(int roleId, int animation, int x, int y)
   {
      if(roleId == 0) {
         AnimatedSprite.create(52, x, y, (byte)2);
         SpriteManager.addSprite(3, player);
         setAction(player, 0);
         return true;
      }
      if(roleId == 54) {
         AnimatedSprite sprite = AnimatedSprite.create(54, x, y, (byte)1);
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(animation, 0);
         initSpriteStats(sprite);
         return true;
      }
      if(roleId == 55) {
         AnimatedSprite sprite = AnimatedSprite.create(55, x, y, (byte)1);
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(animation, 0);
         initSpriteStats(sprite);
         return true;
      }
      if(roleId == 56) {
         AnimatedSprite sprite = AnimatedSprite.create(56, x, y, (byte)2);
         SpriteManager.addSprite(5, sprite);
         sprite.setAction(animation, 0);
         initSpriteStats(sprite);
         return true;
      }
      if(roleId == 39) {
         AnimatedSprite sprite = AnimatedSprite.create(39, x, y, (byte)2);
         SpriteManager.addSprite(9, sprite);
         sprite.setAction(animation, 0);
         initSpriteStats(sprite);
         return true;
      }
      if(roleId == 34) {
         AnimatedSprite sprite = AnimatedSprite.create(34, x, y, (byte)1);
         SpriteManager.addSprite(11, sprite);
         sprite.setAction(animation, 0);
         initSpriteStats(sprite);
         return true;
      }
      return false;
   }

   /**
    * Removes every sprite of the id from its layer; returns true even when none matched.
    */
   public final boolean removeRole(int roleId)
   {
      for(int i = 0; i < SpriteManager.layers[layerOf(roleId)].length; i++) {
         if(SpriteManager.layers[layerOf(roleId)][i].resourceId == roleId)
            spriteManager.removeSprite(SpriteManager.layers[layerOf(roleId)][i]);
      }
      return true;
   }

   /**
    * Moves the camera to a role: the player with the same 30 px lead and 100 as loadStage, other
    * roles at their own position with 25. Returns false when no sprite matches.
    */
   public final boolean focusRole(int roleId)
   {
      if(roleId == 0) {
         level.updateCamera(player.facing == 1 ? player.x - 30 : player.x + 30, player.y, 100, 100);
         return true;
      }
      for(int i = 0; i < SpriteManager.layers[layerOf(roleId)].length; i++) {
         if(SpriteManager.layers[layerOf(roleId)][i].resourceId == roleId) {
            int x = SpriteManager.layers[layerOf(roleId)][i].x;
            int y = SpriteManager.layers[layerOf(roleId)][i].y;
            level.updateCamera(x, y, 25, 25);
            return true;
         }
      }
      return false;
   }

   /**
    * Steps a role toward a target; true once within 20 px on both axes. The player is steered
    * through dirX and dirY, which updatePlayer turns into walking since key reading is off during
    * scripts; x is tried before y, and each axis clears inside 20 px. Other roles move 4 px per
    * call, horizontally only. Example: from x 100 toward 150 a role reaches x 132 on the 8th call,
    * which returns true if y is within 20 px.
    */
   public final boolean moveRole(int roleId, int targetX, int targetY)
   {
      for(int i = 0; i < SpriteManager.layers[layerOf(roleId)].length; i++) {
         AnimatedSprite sprite;
         if((sprite = SpriteManager.layers[layerOf(roleId)][i]).resourceId == roleId) {
            if(roleId == 0) {
               if(targetX < sprite.x && Math.abs(sprite.x - targetX) >= 20)
                  dirX = -1;
               else if(targetX > sprite.x && Math.abs(sprite.x - targetX) >= 20)
                  dirX = 1;
               else if(targetY < sprite.y && Math.abs(sprite.y - targetY) >= 20)
                  dirY = -1;
               else if(targetY > sprite.y && Math.abs(sprite.y - targetY) >= 20)
                  dirY = 1;
               if(Math.abs(sprite.x - targetX) < 20)
                  dirX = 0;
               if(Math.abs(sprite.y - targetY) < 20)
                  dirY = 0;
               if(dirX == -1 && player.facing == 1 || dirX == 1 && player.facing == 0)
                  player.turn(1);
               player.velocityX = 4;
            } else {
               int direction = 0;
               if(targetX < sprite.x && Math.abs(sprite.x - targetX) >= 20)
                  direction = -1;
               else if(targetX > sprite.x && Math.abs(sprite.x - targetX) >= 20)
                  direction = 1;
               if(Math.abs(sprite.x - targetX) < 20)
                  direction = 0;
               if(direction == -1) {
                  sprite.velocityX = -4;
                  faceDirection(sprite, (byte)1);
               } else if(direction == 1) {
                  sprite.velocityX = 4;
                  faceDirection(sprite, (byte)0);
               }
            }
            sprite.applyVelocity();
            if(Math.abs(sprite.y - targetY) < 20 && Math.abs(sprite.x - targetX) < 20) {
               if(roleId == 0)
                  dirX = 0;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Turns the sprite only when its facing differs from the one wanted.
    */
   private static void faceDirection(AnimatedSprite sprite, byte facing)
   {
      if(sprite.facing != facing)
         sprite.turn(1);
   }

   /**
    * Starts the action from the given frame on each role of the id not already in it. For a role
    * already in it, wait -1 advances its animation and returns true once it ends, so a caller
    * repeats the call until true; other wait values return false.
    */
   public final boolean setRoleAction(int roleId, int action, int frame, int wait)
   {
      for(int i = 0; i < SpriteManager.layers[layerOf(roleId)].length; i++) {
         if(SpriteManager.layers[layerOf(roleId)][i].resourceId == roleId) {
            if(SpriteManager.layers[layerOf(roleId)][i].action != action)
               SpriteManager.layers[layerOf(roleId)][i].setAction(action, frame);
            else if(wait == -1 && SpriteManager.layers[layerOf(roleId)][i].playOnce())
               return true;
         }
      }
      return false;
   }

   /**
    * Queues a message and restarts the shown-time counter.
    */
   public final void showMessage(String text)
   {
      messageTimer = 0;
      messages.addElement(text);
   }

   /**
    * Drops the front message after more than 30 drawn frames, or on key 1 once it has been drawn 2
    * frames; the timer goes to -1 so the next draw starts the next message at 0.
    */
   private void updateMessage()
   {
      if(messageTimer > 1 && ImageBank.isPressed(1)) {
         messages.removeElementAt(0);
         messageTimer = -1;
      }
      if(messageTimer > 30) {
         messages.removeElementAt(0);
         messageTimer = -1;
      }
   }

   /**
    * Draws the front message centred vertically. Line count is estimated from one wide character's
    * width: at 12 px, 230 / 12 = 19 characters per line, so 25 characters take 2 lines. Shifts
    * bind after subtraction, so top = (320 - (lines + 1) * (fontHeight + 2)) / 2. A one-line
    * message is also centred within 204 px.
    */
   private void drawMessage(Graphics graphics)
   {
      String text = messages.elementAt(0).toString();
      int charsPerLine = 230 / graphics.getFont().charWidth('体');
      int lines = text.length() % charsPerLine == 0 ? text.length() / charsPerLine : text.length() / charsPerLine + 1;
      int top = 320 - (lines + 1) * (graphics.getFont().getHeight() + 2) >> 1;
      messageTimer++;
      if(lines > 1) {
         drawWrappedText(graphics, text, 10, top + 5, 204, graphics.getFont(), 0xffffff00, 0, Graphics.TOP | Graphics.LEFT);
         return;
      }
      drawWrappedText(graphics, text, 10 + (204 - text.length() * graphics.getFont().charWidth('行') >> 1), top + 20, 204,
            graphics.getFont(), 0xffffff00, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Starts the script matching scriptNum if the stage suits it. Stages 7 and 9 first force
    * scriptNum to 1 and 2, and scripts 4 and 10 also need a bank 54 or bank 56 with hp 0 or less
    * in the enemy layer. Without a match nothing changes.
    */
   private void checkScriptTrigger()
   {
      if(stageNumber == 7)
         scriptNum = 1;
      else if(stageNumber == 9)
         scriptNum = 2;
      switch(scriptNum) {
         case 0:
            if(stageNumber == 0) {
               loadScript(scriptNum);
               return;
            }
            break;
         case 1:
            if(stageNumber == 7) {
               loadScript(scriptNum);
               return;
            }
            break;
         case 2:
            if(stageNumber == 9) {
               loadScript(scriptNum);
               return;
            }
            break;
         case 3:
            if(stageNumber == 31) {
               loadScript(scriptNum);
               return;
            }
            break;
         case 4:
            if(stageNumber == 31) {
               for(int i = 0; i < SpriteManager.layers[5].length; i++) {
                  if(SpriteManager.layers[5][i].resourceId == 54 && SpriteManager.layers[5][i].stats[hpIndex] <= 0)
                     loadScript(scriptNum);
               }
               return;
            }
            break;
         case 5:
            if(stageNumber == 13) {
               loadScript(scriptNum);
               return;
            }
            break;
         case 6:
            if(stageNumber == 24) {
               loadScript(scriptNum);
               player.velocityX = 0;
               dirX = 0;
               return;
            }
            break;
         case 7:
            if(stageNumber == 32) {
               loadScript(scriptNum);
               return;
            }
            break;
         case 8:
            if(stageNumber == 32) {
               loadScript(scriptNum);
               return;
            }
            break;
         case 9:
            if(stageNumber == 33) {
               loadScript(scriptNum);
               return;
            }
            break;
         case 10:
            if(stageNumber == 33) {
               for(int i = 0; i < SpriteManager.layers[5].length; i++) {
                  if(SpriteManager.layers[5][i].resourceId == 56 && SpriteManager.layers[5][i].stats[hpIndex] <= 0)
                     loadScript(scriptNum);
               }
            }
            break;
         default:
            break;
      }
   }
}
