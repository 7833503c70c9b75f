import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Battle canvas: each update fills action bars for both sides, queues units that reach their
 * limit, and steps through numbered attack scenes frame by frame.
 */
public class GameCanvas extends BaseCanvas implements Runnable {

	/*************************** Image Resources ********************************/
	static ResourceLoader resources;// 图片加载器

	/**
	 * These arrays are indexed by Actor.roleId, so roleId must stay in 0..2.
	 */
	static int[] currentCharge = new int[3];// 当前蓄力
	static int[] defenseBonus = new int[3];// 蓄力上限
	static int[] chargeRate = new int[3];// 蓄力率
	static int[] actionThreshold = new int[3];// 行动条值

	int[] baseDamages = new int[3];
	int[] attackPowers = new int[3];

	static Vector activeEntities = new Vector();

	static Actor[] playerUnits;
	static Actor[] enemyUnits;

	int[] initialUnitX = { 62, 82, 109, 98, 128 };

	public final int[] unitX;
	public final int[] unitY;

	public int centerX;
	public int centerY;
	public int offsetX;
	public int offsetY;
	public int posX;
	public int posY;

	public Vector effects;
	int[] trailX;
	int[] trailY;

	public static int[] actionProgress;// 角色行动条
	public int[] activeQueue;// 可行动的角色
	public int queueLength;// 可行动的角色数量
	public int targetIndex; // 敌方攻击对象
	public int hoverIndex;

	public int activeMemberIdx;

	public boolean autoMode;
	public boolean[] flags;

	static final String headerText = "掌握：";

	public int[] enemyQueue;// 敌方可攻击的对象，[0]为数量
	public int[] enemyRoute; // 可行动的敌人
	public int readyEnemyCount;// 可行动的敌人数量
	public int[] actionPoints;// 敌人行动条

	static byte panelMode;
	int sceneFrame;
	static int currentScene;
	boolean attacking; // 攻击状态
	boolean introPlaying;
	static boolean active;
	boolean enemyAttacking; // 敌方攻击中

	static boolean isEnemyAttack; // 敌方特效
	boolean isPlayerAttack; // 己方特效
	int enemyAttack;// 敌方攻击力
	int playerAttack; // 己方攻击力
	int damageTaken; // 被攻击方防御
	int correction; // 伤害修正
	int damage2;// 该次攻击伤害
	int damage;// 该次攻击伤害
	int animationType;

	static boolean inBattle;

	boolean battleLocked;

	boolean busy; // 占用

	static Image[] effectImages = new Image[3];
	public static Random random = new Random();

	public void addCharge(int entityIndex, int skill) {
		byte roleId = ((Actor) activeEntities.elementAt(entityIndex)).roleId;
		currentCharge[roleId] += readTileA(skill, 6);
		// Charge is capped at the per-role limit held in defenseBonus.
		if (currentCharge[roleId] > defenseBonus[roleId]) {
			currentCharge[roleId] = defenseBonus[roleId];
		}
	}

	/************************
	 * 场景 *
	 ************************/
	public void changeScene(int x) {
		// Flushes the pending paint before the scene state changes.
		refresh();
		GameCanvas.currentScene = x;
		// Frame counters in update count from this reset.
		sceneFrame = 0;
		busy = true;
		switch (x) {
		case 52: { // -- 冲刺
			battleLocked = false;
			attacking = true;
			computeDamage(0);
			centerX = unitX[activeQueue[0]];
			centerY = unitY[activeQueue[0]];
			offsetX = unitX[activeQueue[0]] - unitX[activeMemberIdx];
			offsetY = unitY[activeQueue[0]] - unitY[activeMemberIdx];
			break;
		}
		// //////////////////////// 己方攻击开始
		case 53: // 画面震动
			introPlaying = true;
			vibrate();
			break;
		case 58: { // 攻击效果显示
			isPlayerAttack = true;
			centerX = posX = Actor.playerOffsetX + unitX[activeQueue[0]];
			centerY = posY = Actor.playerOffsetY - 5 + unitY[activeQueue[0]];
			offsetX = unitX[activeQueue[0]] - unitX[activeMemberIdx];
			offsetY = unitY[activeQueue[0]] - unitY[activeMemberIdx];
			break;
		}
		// //////////////////////// 己方攻击结束
		// //////////////////////// 敌方攻击开始
		case 55: // 画面震动
			isEnemyAttack = true;
			vibrate();
			break;
		case 59: { // 攻击效果显示
			// Set before loadSceneImages so its computeDamage call takes the enemy branch and the
			// effect images are mirrored.
			enemyAttacking = true;
			clearLayers();
			panelMode = 19;
			for (int i = 0; i < playerUnits.length; i++) {
				playerUnits[i].highlighted = false;
			}
			{
				// enemyQueue[0] holds the count, so abs(nextInt % n) + 1 picks a slot in 1..n; the
				// count must be at least 1 or the remainder throws.
				targetIndex = enemyQueue[Math.abs(random.nextInt()
						% enemyQueue[0]) + 1];
			}

			animationType = enemyUnits[enemyRoute[0]].skillType;
			loadSceneImages(animationType, false);
			enemyUnits[enemyRoute[0]].skillPoints -= readTileB(animationType, 2);
			break;
		}

		case 54: // 转换效果
			introPlaying = false;
			attacking = false;
			clearLayers();
			for (int i = 0; i < playerUnits.length; i++) {
				playerUnits[i].highlighted = false;
			}
			panelMode = 19;
			active = true;
			{

				// The target is chosen before computeDamage(1), which reads
				// playerUnits[targetIndex].
				targetIndex = enemyQueue[Math.abs(random.nextInt()
						% enemyQueue[0]) + 1];
			}
			// 对人伤害计算用
			computeDamage(1);
			centerX = unitX[enemyRoute[0]];
			centerY = unitY[enemyRoute[0]];
			offsetX = unitX[targetIndex] - unitX[enemyRoute[0]];
			offsetY = unitY[targetIndex] - unitY[enemyRoute[0]];
			break;
		// //////////////////////// 敌方攻击结束
		}
	}

	public void refresh() {
		repaint();
		serviceRepaints();
	}

	/************************
	 * 更新画面 *
	 ************************/
	public void update() {
		for (int i = 0; i < playerUnits.length; i++) {
			Actor member = playerUnits[i];
			byte roleId = member.roleId;
			if (!(member.dead) && actionProgress[roleId] < actionThreshold[roleId]) {
				actionProgress[roleId] += chargeRate[roleId];
				if (actionProgress[roleId] >= actionThreshold[roleId]) {
					actionProgress[roleId] = actionThreshold[roleId];
					// Pre-increment means a queueLength of -1 is an empty queue; the first unit to
					// fill its bar lands in slot 0, which the attack scenes read as the acting
					// unit.
					activeQueue[++queueLength] = i; // add to ready actors
				}
			}
		}

		// New turns start only outside scenes 52-55, 58 and 59, so a ready unit waits until the
		// running attack sequence ends; clearing its flag keeps initBattleUi to one call per ready
		// turn.
		if (activeQueue[0] >= 0
				&& flags[playerUnits[activeQueue[0]].roleId]
				&& currentScene != 53
				&& currentScene != 52
				&& currentScene != 58
				&& currentScene != 59
				&& currentScene != 54
				&& currentScene != 55) {
			flags[playerUnits[activeQueue[0]].roleId] = false;
			playerUnits[activeQueue[0]].highlighted = true;
			initBattleUi();
		}

		for (int i = 0; i < enemyUnits.length; i++) {
			Actor enemy = enemyUnits[i];
			if (!(enemy.dead) && actionPoints[i] < enemy.maxAction) {
				actionPoints[i] += enemy.actionSpeed;
				if (actionPoints[i] >= enemy.maxAction) {
					actionPoints[i] = enemy.maxAction;
					// Same pre-increment rule as the player queue: readyEnemyCount of -1 means
					// none ready, and enemyRoute[0] is the enemy that attacks.
					enemyRoute[++readyEnemyCount] = i; // 加入准备好的敌人
				}
			}
		}

		if (readyEnemyCount >= 0
				&& currentScene != 53
				&& currentScene != 52
				&& currentScene != 58
				&& currentScene != 59
				&& currentScene != 54
				&& currentScene != 55) {
				
			// A pending player selection is released before the enemy turn takes the screen.
			if (activeMemberIdx != -1) {
				releaseSelectedUnit(autoMode);
			}
			Math.abs(random.nextInt() % 100);
			{
				changeScene(54);
			
			}
		}

		// Incremented before the switch, so the first frame after changeScene is 1; exact checks
		// like == 3 fire once per scene.
		sceneFrame++;
		switch (currentScene) {
		case 51:
			runSceneEvent(51);
			break;
		case 52:
			if (sceneFrame == 5) {
				playerUnits[activeQueue[0]].playAction(0, 600);
			}
			if (sceneFrame > 8) {
				runSceneEvent(52);
			}
			break;
		case 53:
			if (sceneFrame == 3) {
				runSceneEvent(53);
			}
			break;
		case 54:
			if (sceneFrame > 11) {
				runSceneEvent(54);
			}
			break;
		case 55:
			if (sceneFrame == 3) {
				runSceneEvent(55);
			}
			break;
		case 57:
			runSceneEvent(57);
			break;
		}

		if (isPlayerAttack || enemyAttacking) {
			int currentScene2 = 58;
			if (enemyAttacking) {
				currentScene2 = 59;
			}
			// Types 10 and 11 add a new particle batch every frame up to frame 15, then end the
			// scene; type 12 bursts once on frame 1 and ends after frame 10.
			switch (animationType) {
			case 10: {
				if (sceneFrame > 15) {
					runSceneEvent(currentScene2);
				} else {
					int max = 10;
					int dir = -1;
					// Particles move leftward for player attacks and rightward for enemy ones,
					// starting above the screen at a random x.
					if (enemyAttacking) {
						dir = 1;
					}
					AnimatedSprite spr = new AnimatedSprite(effectImages, max,
							1);
					for (int j = 0; j < max; j++) {
						spr.setParticle(j, Math.abs(random.nextInt() % screenWidth),
								-20, dir * 15, 15, 15);
					}

					effects.addElement(spr);
				}
				break;
			}
			case 11: {
				if (sceneFrame > 15) {
					runSceneEvent(currentScene2);
				} else {
					int max = 5;
					int offsetx = Actor.enemyOffsetX;
					int offsety = Actor.enemyOffsetY;
					int unitIndex = activeMemberIdx;

					if (enemyAttacking) {
						offsetx = Actor.playerOffsetX;
						offsety = Actor.playerOffsetY;
						unitIndex = targetIndex;
					}

					AnimatedSprite spr = new AnimatedSprite(effectImages[0],
							max, 1);
					// Particles scatter 0..39 pixels right and 0..49 pixels down from the unit's
					// position.
					for (int j = 0; j < max; j++) {
						spr.setParticle(j, offsetx + unitX[unitIndex]
								+ Math.abs(random.nextInt() % 40), offsety
								+ unitY[unitIndex]
								+ Math.abs(random.nextInt() % 50), 0,
								-10, 10);
					}

					effects.addElement(spr);
				}
				break;
			}
			case 12: {
				if (sceneFrame == 1) {
					int max = 20;
					AnimatedSprite spr = new AnimatedSprite(effectImages[0],
							max, 1);
					int offsetx = Actor.playerOffsetX;
					int offsety = Actor.playerOffsetY;
					int unitIndex = activeQueue[0];
					int dir = -1;
					if (enemyAttacking) {
						offsetx = Actor.enemyOffsetX;
						offsety = Actor.enemyOffsetY;
						unitIndex = enemyRoute[0];
						dir = 1;
					}
					for (int j = 0; j < max; j++) {
						// Horizontal speed is 0..9 in the attack direction; vertical speed has no
						// abs, so it spreads over -9..9.
						spr.setParticle(j, offsetx + unitX[unitIndex], offsety
								+ unitY[unitIndex], dir
								* Math.abs(random.nextInt() % 10),
								random.nextInt() % 10, 20);
					}

					effects.addElement(spr);
				}
				if (sceneFrame > 10) {
					runSceneEvent(currentScene2);
				}
				break;
			}
			}
		}
		refresh();
	}

	public void computeDamage(int mode) {
		// Defense is attackPowers scaled by 95..100 percent; e.g. 80 * 97 / 100 = 77.
		if (mode == 1) {
			// 对人伤害计算用
			damageTaken = (int) (attackPowers[playerUnits[targetIndex].roleId] * (95 + Math
					.abs(random.nextInt()) % 6)) / 100;
			
			// A target equal to hoverIndex takes a quarter more in integer math (77 becomes 96);
			// hoverIndex is reset below, so the bonus applies to one hit only.
			if (targetIndex == hoverIndex) {
				damageTaken += (int) damageTaken / 4;
			}
			if (enemyAttacking) {
				damage2 = readTileB(animationType, 3) - damageTaken;
			} else {
				// The modulo 2 gives only 100 or 101 percent.
				enemyAttack = (int) (enemyUnits[enemyRoute[0]].attack * (100 + Math
						.abs(random.nextInt()) % 2)) / 100;
				damage2 = enemyAttack - damageTaken;
			}

			// Non-positive results are replaced with 10..19, so every hit does damage.
			if (damage2 <= 0) {
				damage2 = Math.abs(random.nextInt() % 10) + 10;
			}
			hoverIndex = -1;
		} else {
			if (isPlayerAttack) {
				damage = readTileB(animationType, 3);
			} else {
				// 对敌伤害计算用
				playerAttack = (int) (baseDamages[playerUnits[activeQueue[0]].roleId] * (100 + Math
						.abs(random.nextInt()) % 6)) / 100;
				// Attack was scaled by 100..105 percent above, and the enemy's defense is scaled
				// by 95..100 percent here.
				correction = (int) (enemyUnits[activeMemberIdx].defense * (95 + Math
						.abs(random.nextInt()) % 6)) / 100;
				damage = playerAttack - correction;

				if (damage <= 0) {
					damage = Math.abs(random.nextInt() % 10) + 10;
				}
			}
		}
	}

	public void loadSceneImages(int index, boolean keepImages) {
		// Passing true keeps damage fixed at the table value instead of rolling it.
		if (!keepImages) {
			computeDamage((enemyAttacking) ? 1 : 0);
		} else {
			damage = readTileB(index, 3);
		}

		switch (index) {
		case 0: {
			effectImages = new Image[2];
			effectImages[0] = resources.loadImage("/mg01.i");
			effectImages[1] = resources.loadImage("/mg02.i");
			break;
		}
		case 1: {
			effectImages = new Image[3];
			effectImages[0] = resources.loadImage("/mg00.i");
			effectImages[1] = resources.loadImage("/mg01.i");
			effectImages[2] = resources.loadImage("/mg02.i");
			break;
		}
		case 2: {
			effectImages = new Image[1];
			effectImages[0] = resources.loadImage("/mg3.i");
			break;
		}
		case 3: {
			effectImages = new Image[2];
			effectImages[0] = resources.loadImage("/mg41.i");
			if (isPlayerAttack) {
				effectImages[1] = resources.loadImage("/mg42.i");
			} else {
				// For enemy attacks the frame is drawn mirrored into a new mutable image of the
				// same size; the local named Image shadows the class, and createImage still
				// resolves as the static factory.
				Image Image = resources.loadImage("/mg42.i");
				effectImages[1] = Image.createImage(Image.getWidth(),
						Image.getHeight());
				drawImageTransformed(effectImages[1].getGraphics(), Image, 0, 0,
						flipMode);
				// Drops the source image before collecting, so only the mirrored copy stays in
				// memory.
				Image = null;
				System.gc();

			}
			break;
		}
		case 4: {
			effectImages = new Image[3];
			effectImages[0] = resources.loadImage("/mg5.i");
			effectImages[1] = resources.loadImage("/mgh1.i");
			effectImages[2] = resources.loadImage("/mgh2.i");
			break;
		}
		case 5: {
			effectImages = new Image[1];
			effectImages[0] = resources.loadImage("/mg6.i");
			break;
		}
		case 6: {
			effectImages = new Image[2];
			if (!isPlayerAttack) {
				Image Image = resources.loadImage("/mg7.i");
				effectImages[0] = Image.createImage(Image.getWidth(),
						Image.getHeight());
				drawImageTransformed(effectImages[0].getGraphics(),
						resources.loadImage("/mg7.i"), 0, 0, flipMode);

				Image = resources.loadImage("/mg71.i");
				effectImages[1] = Image.createImage(Image.getWidth(),
						Image.getHeight());
				drawImageTransformed(effectImages[1].getGraphics(),
						resources.loadImage("/mg71.i"), 0, 0, flipMode);
			} else {
				effectImages[0] = resources.loadImage("/mg7.i");
				effectImages[1] = resources.loadImage("/mg71.i");
			}

			// 出现位置设置
			int t = 0;
			for (int i = 0; i < trailX.length; i++) {
				// trailX steps by 6 pixels (0, 6, 12, ...) while trailY traces one up-and-down
				// wave of 12 points peaking at 30.
				trailX[i] = 6 * t++;
			}
			trailY = new int[] { 0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26,
					-15 };
			break;
		}
		case 7: {
			effectImages = new Image[2];
			effectImages[0] = resources.loadImage("/mgh1.i");
			effectImages[1] = resources.loadImage("/mgh2.i");
			break;
		}
		case 8: {
			effectImages = new Image[2];
			effectImages[0] = resources.loadImage("/mgh1.i");
			effectImages[1] = resources.loadImage("/mgh2.i");
			break;
		}
		case 9: {
			effectImages = new Image[1];
			effectImages[0] = resources.loadImage("/mg9.i");
			break;
		}
		case 10: {
			effectImages = new Image[2];
			if (isPlayerAttack) {
				effectImages[0] = resources.loadImage("/mg81.i");
				effectImages[1] = resources.loadImage("/mg82.i");
			} else {
				Image Image = resources.loadImage("/mg81.i");
				effectImages[0] = Image.createImage(Image.getWidth(),
						Image.getHeight());
				drawImageTransformed(effectImages[0].getGraphics(),
						resources.loadImage("/mg81.i"), 0, 0, flipMode);
				Image = resources.loadImage("/mg82.i");
				effectImages[1] = Image.createImage(Image.getWidth(),
						Image.getHeight());
				drawImageTransformed(effectImages[1].getGraphics(),
						resources.loadImage("/mg82.i"), 0, 0, flipMode);
			}
			break;
		}
		case 11: {
			effectImages = new Image[1];
			effectImages[0] = resources.loadImage("/mg11.i");
			break;
		}
		case 12: {
			effectImages = new Image[1];
			if (isPlayerAttack) {
				effectImages[0] = resources.loadImage("/mg12.i");
			} else if (enemyAttacking) {
				Image Image = resources.loadImage("/mg12.i");
				effectImages[0] = Image.createImage(Image.getWidth(),
						Image.getHeight());
				drawImageTransformed(effectImages[0].getGraphics(),
						resources.loadImage("/mg12.i"), 0, 0, flipMode);
			}
			break;
		}
		}

	}

	Image[] magicFrames = new Image[4];

}
