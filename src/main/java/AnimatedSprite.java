import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-size particle pool. Every slot must be filled through setParticle before update or draw
 * runs, because both read every slot.
 */
public class AnimatedSprite {

    Particle[] particles;
    public boolean finished;

    public int finishedCount;
    public String label;
    /**
     * 动画帧的集合，如果只是单图片，也应放在数组中，由frameMode字段控制
     */
    public Image[] frames;
    /**
     * 帧渲染模式0：单帧渲染，1：多帧渲染。
     */
    public byte frameMode = 0;

    /**
     * 加速度X
     */
    public int accelerationX;
    /**
     * 加速度Y ，如果有重力，则把值设大点
     */
    public int gravity;

    /**
     * @param frames 帧数组，多帧动画
     * @param count  最多多少个元素
     * @param mode   0 on the map, 1 in battle; not used
     */
    public AnimatedSprite(Image[] frames, int count, int mode) {
        this.frames = new Image[frames.length];
        for (int i = 0; i < this.frames.length; i++)
            this.frames[i] = frames[i];
        frameMode = 1;
        particles = new Particle[count];
    }

    /**
     * @param frame 单帧图片
     * @param count 最多多少个元素
     * @param mode  0 on the map, 1 in battle; not used
     */
    public AnimatedSprite(Image frame, int count, int mode) {
        frames = new Image[1];
        frames[0] = frame;
        particles = new Particle[count];
    }

    /**
     * @param index     数组索引
     * @param x         屏幕坐标x
     * @param y         屏幕坐标y
     * @param velocityX 初始速度X
     * @param velocityY 初始速度Y
     * @param lifetime  存活的帧数；当值设小时，动画类似子弹壳飞溅效果；当为大时类似火焰等效果
     */
    public void setParticle(int index, int x, int y,
                            int velocityX, int velocityY, int lifetime) {
        particles[index] = new Particle();
        // 被映射物坐标应为全局坐标，与摄像头关联
        particles[index].x = x + Math.abs(GameCanvas.scrollX);
        // draw adds scrollX and scrollY back, so positions round-trip only while scroll values
        // are zero or negative. For example, scrollX -40 and x 10 store 50, which draws at 10.
        particles[index].y = y + Math.abs(GameCanvas.scrollY);
        particles[index].dx = velocityX;
        particles[index].dy = velocityY;
        particles[index].lifetime = lifetime;
        // Frames cycle by slot; for example, slot 5 with 3 frames uses frame 2.
        particles[index].frameIndex = index % frames.length;
    }

    /**
     * @param accelerationX 加速度X
     * @param gravity       加速度Y
     */
    public void setAcceleration(int accelerationX, int gravity) {
        this.accelerationX = accelerationX;
        this.gravity = gravity;
    }

    public void update() {
        if (finished) return;
        finishedCount = 0;
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) { // 死了后就不更新了
                // Position advances by the current velocity before acceleration is added, so
                // acceleration first shows on the next update.
                particles[i].x = particles[i].x + particles[i].dx;
                particles[i].y = particles[i].y + particles[i].dy;
                particles[i].dx += accelerationX;
                particles[i].dy += gravity;
                particles[i].age++;
                if (particles[i].age > particles[i].lifetime) {
                    particles[i].dead = true; // 阵亡
                }
            } else {
                // finishedCount counts this update's dead slots; once every slot is dead the
                // sprite is finished.
                finishedCount++;
                if (finishedCount == particles.length) finished = true;
            }
        }
    }

    public void draw(Graphics g) {
        if (finished) return;
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) {
                if (frameMode == 0) // 单动画
                    g.drawImage(frames[0], particles[i].x + GameCanvas.scrollX,
                            particles[i].y + GameCanvas.scrollY, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(frames[particles[i].frameIndex],
                            particles[i].x + GameCanvas.scrollX,
                            particles[i].y + GameCanvas.scrollY, Graphics.TOP | Graphics.LEFT);

            }
        }
    }

}
