/*
 * Stand-in for Minecraft's Entity (not the real class), under SRG names: position, previous position and rotations,
 * delta movement, eye and bounding-box height. Each tick it keeps the previous state and moves by its delta movement.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double f_19854_; // xo
    public double f_19855_; // yo
    public double f_19856_; // zo
    private float yRot;
    private float xRot;
    public float f_19859_; // yRotO
    public float f_19860_; // xRotO
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    protected float eyeHeight = 1.62F;
    protected float bbHeight = 1.8F;

    public Entity(Level level) {
        this.level = level;
    }

    public Level m_9236_() { // level
        return level;
    }

    public UUID m_20148_() { // getUUID
        return uuid;
    }

    public boolean m_213877_() { // isRemoved
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public double m_20185_() { // getX
        return x;
    }

    public double m_20186_() { // getY
        return y;
    }

    public double m_20189_() { // getZ
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    public float m_20192_() { // getEyeHeight
        return eyeHeight;
    }

    public float m_20206_() { // getBbHeight
        return bbHeight;
    }

    public float m_146908_() { // getYRot
        return yRot;
    }

    public float m_146909_() { // getXRot
        return xRot;
    }

    public void m_146922_(float yRot) { // setYRot
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) { // setXRot
        this.xRot = xRot;
    }

    public Vec3 m_20184_() { // getDeltaMovement
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public double m_20280_(Entity other) { // distanceToSqr(Entity)
        return m_20238_(new Vec3(other.x, other.y, other.z));
    }

    public double m_20238_(Vec3 position) { // distanceToSqr(Vec3)
        double dx = x - position.f_82479_;
        double dy = y - position.f_82480_;
        double dz = z - position.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 eyePosition() {
        return new Vec3(x, y + eyeHeight, z);
    }

    public void tick() {
        rememberPreviousState();
        move();
    }

    protected void rememberPreviousState() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    protected void move() {
        x += deltaMovement.f_82479_;
        y += deltaMovement.f_82480_;
        z += deltaMovement.f_82481_;
    }

    /** What Minecraft's entity tracking sends a client copy of this entity each tick. */
    public void syncFrom(Entity server) {
        uuid = server.uuid;
        x = server.x;
        y = server.y;
        z = server.z;
        f_19854_ = server.f_19854_;
        f_19855_ = server.f_19855_;
        f_19856_ = server.f_19856_;
        yRot = server.yRot;
        xRot = server.xRot;
        f_19859_ = server.f_19859_;
        f_19860_ = server.f_19860_;
        deltaMovement = server.deltaMovement;
        removed = server.removed;
    }
}
