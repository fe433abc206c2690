// Stand-in for Leonids' com.plattysoft.leonids.ParticleSystem (not served by any registry here).
// No particle renderer is rebuilt: each particle is an ImageView of the drawable added over the
// activity's content (to the decor view) and moved from the emit point by a ValueAnimator for its
// time to live. Speeds are in px/ms, accelerations in px/ms², angles in degrees (0 = right,
// 90 = down), rotation speed in degrees per second.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Emits particles from one point on the main thread. emit reposts a Runnable on a main-looper
 * Handler every 1000/particlesPerSecond ms, which is once a second when the rate is zero or
 * negative, and adds a particle only while fewer than maxParticles are alive. Each particle's
 * ValueAnimator runs its value in milliseconds from 0 to timeToLive, so each axis follows start +
 * v·t + a·t²/2. cancel strips the animators' listeners before cancelling them, so that no end
 * listener removes items from the lists while cancel iterates over them.
 */
public class ParticleSystem {

    private final Activity activity;
    private final int maxParticles;
    private final int drawableRes;
    private final long timeToLive;
    private float speedMin;
    private float speedMax;
    private int angleMin;
    private int angleMax;
    private float rotationSpeed;
    private float acceleration;
    private int accelerationAngle;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final ArrayList<ImageView> particles = new ArrayList<ImageView>();
    private final ArrayList<ValueAnimator> animators = new ArrayList<ValueAnimator>();
    private Runnable emitter;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
    }

    /** Each particle gets a random speed and a random angle between the two given (either order). */
    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.angleMin = Math.min(minAngle, maxAngle);
        this.angleMax = Math.max(minAngle, maxAngle);
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    /** Adds particles at (x, y) in window pixels until stopEmitting or cancel, at most maxParticles alive. */
    public void emit(final int x, final int y, int particlesPerSecond) {
        stopEmitting();
        final long interval = 1000L / Math.max(particlesPerSecond, 1);
        emitter = new Runnable() {
            @Override
            public void run() {
                if (particles.size() < maxParticles) {
                    addParticle(x, y);
                }
                handler.postDelayed(this, interval);
            }
        };
        handler.post(emitter);
    }

    /** Particles already shown live out their time. */
    public void stopEmitting() {
        if (emitter != null) {
            handler.removeCallbacks(emitter);
            emitter = null;
        }
    }

    /** Stops emitting and removes every particle at once. */
    public void cancel() {
        stopEmitting();
        for (ValueAnimator animator : animators) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        animators.clear();
        for (ImageView particle : particles) {
            ((ViewGroup) particle.getParent()).removeView(particle);
        }
        particles.clear();
    }

    private void addParticle(int x, int y) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final ImageView particle = new ImageView(activity);
        particle.setImageResource(drawableRes);
        Drawable drawable = particle.getDrawable();
        final float startX = x - Math.max(drawable != null ? drawable.getIntrinsicWidth() : 0, 0) / 2f;
        final float startY = y - Math.max(drawable != null ? drawable.getIntrinsicHeight() : 0, 0) / 2f;
        double angle = Math.toRadians(angleMin + random.nextFloat() * (angleMax - angleMin));
        float speed = speedMin + random.nextFloat() * (speedMax - speedMin);
        final float speedX = (float) (speed * Math.cos(angle));
        final float speedY = (float) (speed * Math.sin(angle));
        double accAngle = Math.toRadians(accelerationAngle);
        final float accX = (float) (acceleration * Math.cos(accAngle));
        final float accY = (float) (acceleration * Math.sin(accAngle));

        particle.setTranslationX(startX);
        particle.setTranslationY(startY);
        decor.addView(particle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        particles.add(particle);

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                particle.setTranslationX(startX + speedX * t + accX * t * t / 2);
                particle.setTranslationY(startY + speedY * t + accY * t * t / 2);
                particle.setRotation(rotationSpeed * t / 1000f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                decor.removeView(particle);
                particles.remove(particle);
                animators.remove(animator);
            }
        });
        animators.add(animator);
        animator.start();
    }
}
