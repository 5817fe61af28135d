/*
 * Animates one particle, drawn from a randomly chosen circle drawable, inside a RectF that the
 * caller supplies and that every motion changes in place. Each effect runs only while its
 * timestamp field is non-zero. The start methods stamp the current time, and each draw call
 * advances every active effect by the milliseconds since the last frame, then re-stamps it. Random
 * wandering, a vertical stretch-and-shrink bounce, sensor-driven horizontal and vertical glides,
 * and the two fades all act on the same bounds and drawAlpha. Listener reports when a fade-out
 * reaches zero.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evrotia.goscreenlock.theme.venus.DisplayUtil;
import com.evrotia.goscreenlock.theme.venus.util.BitmapUtil;

import java.util.Random;

/**
 * 此类描述的是:极光粒子
 */
public final class Bubble {
	/**
	 * 淡入效果：起始时间戳、 比率（单位为每毫秒）、 当前 alpha值、
	 */
	private long fadeInTime = 0;
	/**
	 * Alpha units gained per millisecond, so a fade from 0 reaches 255 after about 6.4 s, and a
	 * fade from 127 after about 3.2 s.
	 */
	private float fadeInRate = 0.04f;
	private float alpha = 0;
	/**
	 * 淡出效果：起始时间戳、 比率（单位为每毫秒）、 当前 alpha值、
	 */
	private long fadeOutTime = 0;
	/**
	 * Alpha units lost per millisecond, so a fade-out from 255 takes about 8.5 s.
	 */
	private float fadeOutRate = 0.03f;
	private float fadeOutAlpha = 0;
	/**
	 * 粒子组成的Bitmap
	 */
	private Bitmap bitmap = null;
	/**
	 * 上下文、 类型 、颜色、最终alpha、
	 */
	private Context context;
	private int type;
	private int color;
	/**
	 * The value actually given to the paint. It starts as the constructor argument and is the
	 * starting point for both fades.
	 */
	private int drawAlpha;
	/**
	 * X轴及Y轴方向的移速、初始宽高
	 */
	private float speedX, speedY, width, height;
	/**
	 * 移动时间戳、 Rect对象
	 */
	private long moveTime = 0;
	private RectF bounds;
	/**
	 * 是否更新动画、
	 */
	private boolean enabled;
	/**
	 * 随机数、 监听器
	 */
	private Random random;
	private Listener listener;
	/**
	 * bounceSpeed is in px per ms and gravity in px per ms², so with the defaults the speed
	 * reaches zero about 200 ms into each half-bounce, after moving each edge roughly 5 px.
	 */
	private long bounceTime = 0;
	private float bounceSpeed = 0.05f,
			initialBounceSpeed = bounceSpeed;
	private float gravity = 0.00025f;
	/**
	 * True while the rectangle stretches vertically and false while it shrinks back; one bounce is
	 * a rise followed by a fall.
	 */
	private boolean rising;
	/**
	 * bounceLimit is drawn by startBounce, and bounceCount counts completed falls; bouncing stops
	 * once the two meet.
	 */
	private int bounceLimit, bounceCount;
	private long slideTime = 0;
	/**
	 * slideSpeed is the px-per-ms velocity set by slideHorizontal, and slideAccel is a constant
	 * whose sign is flipped to oppose that velocity, so the glide always slows down.
	 */
	private float slideSpeed = 0,
			slideAccel = DisplayUtil.dpToPx(4.5f) / 100000.0f;
	/**
	 * Vertical counterpart of the slide fields, driven by slideVertical.
	 */
	private long driftTime = 0;
	private float driftSpeed = 0,
			driftAccel = DisplayUtil.dpToPx(4.5f) / 100000.0f;

	/**
	 * 粒子淡出结束时的回调、
	 */
	interface Listener {
		/**
		 * Called from draw on the frame where the fade-out brings drawAlpha to 0.
		 */
		void onFaded(Bubble bubble);
	}

	/**
	 * 构造方法
	 */
	public Bubble(Context context, RectF bounds, int color, int drawAlpha,
			Random random, Listener listener, int type) {
		this.context = context;
		this.bounds = bounds;
		this.color = color;
		this.drawAlpha = drawAlpha;
		enabled = true;
		this.random = random;
		this.listener = listener;
		this.type = type;
		// Keeps the starting size; the end of each bounce uses height to restore the rectangle.
		if (this.bounds != null) {
			width = this.bounds.width();
			height = this.bounds.height();
		}
		if (bitmap == null) {
			// Picks one of five drawables, circle_1 to circle_5, looked up by name in the app's
			// own package.
			int index = this.random.nextInt(5) + 1;
			bitmap = BitmapUtil.loadBitmap(context, context.getResources()
					.getIdentifier("circle_" + index, "drawable",
							context.getPackageName()));
		}
	}

	/**
	 * 方法介绍:刷新所有进行中动画的起始时间戳、
	 */
	public final void resetTimestamps() {
		// Only running effects are re-stamped, since 0 means idle. After a pause, this keeps the
		// next frame's elapsed time from including the paused period, so nothing jumps.
		if (fadeInTime != 0) {
			fadeInTime = System.currentTimeMillis();
		}
		if (moveTime != 0) {
			moveTime = System.currentTimeMillis();
		}
		if (bounceTime != 0) {
			bounceTime = System.currentTimeMillis();
		}
		if (slideTime != 0) {
			slideTime = System.currentTimeMillis();
		}
		if (driftTime != 0) {
			driftTime = System.currentTimeMillis();
		}
		if (fadeOutTime != 0) {
			fadeOutTime = System.currentTimeMillis();
		}
	}

	/**
	 * 方法介绍:更新动画并绘制粒子、
	 */
	public final void draw(Canvas canvas, Paint paint) {
		try {
			// When disabled, no effect advances, but the particle is still painted with its last
			// bounds and alpha.
			if (enabled) {
				if (fadeInTime != 0) {
					// 粒子淡入
					long elapsedTimeForThisLoop = System.currentTimeMillis()
							- this.fadeInTime;
					this.fadeInTime = System.currentTimeMillis();
					this.alpha += elapsedTimeForThisLoop * this.fadeInRate;
					// Rounds the running float sum to the nearest int. Once it reaches 255, the
					// fade ends by zeroing its timestamp.
					this.drawAlpha = ((int) (0.5F + this.alpha));
					if (this.drawAlpha < 0)
						this.drawAlpha = 0;
					if (this.drawAlpha >= 255) {
						this.drawAlpha = 255;
						this.alpha = this.drawAlpha;
						this.fadeInTime = 0L;
					}
				}
				if (this.bounds != null && moveTime != 0) {
					// 随机微动、碰到屏幕边界后重新选择方向
					long elapsedTimeForThisLoop = System.currentTimeMillis()
							- moveTime;
					moveTime = System.currentTimeMillis();
					// Wandering is frozen while either glide runs, because both timestamps are
					// non-negative and their sum is 0 only when both are idle.
					if (this.slideTime + this.driftTime <= 0L) {
						this.bounds.offset(this.speedX * elapsedTimeForThisLoop,
								elapsedTimeForThisLoop * this.speedY);
						// A new random direction is chosen only if the particle still heads out
						// through the edge it hit, e.g. case 0 (left) with a negative speedX. The
						// new pick may point outward again, and then the next frame retries.
						int which = this.checkBounds();
						switch (which) {
						case 0:
							if (this.speedX < 0.0F)
								this.startMoving();
							break;
						case 1:
							if (this.speedY < 0.0F)
								this.startMoving();
							break;
						case 2:
							if (this.speedX > 0.0F)
								this.startMoving();
							break;
						case 3:
							if (this.speedY > 0F)
								this.startMoving();
						}
					}
				}
				if (this.bounds != null && this.bounceTime != 0L) {
					// Y轴方向（竖直向）上浮
					long elapsedTimeForThisLoop = System.currentTimeMillis()
							- this.bounceTime;
					this.bounceTime = System.currentTimeMillis();
					// The two edges move in opposite directions, so rising grows the rectangle by
					// bounceSpeed*elapsed at both top and bottom, and the scale step at paint time
					// stretches type 0 to match.
					if (this.rising) {
						this.bounceSpeed -= this.gravity
								* elapsedTimeForThisLoop;
						this.bounds.top -= elapsedTimeForThisLoop
								* this.bounceSpeed;
						this.bounds.bottom += elapsedTimeForThisLoop
								* this.bounceSpeed;
						if (this.bounceSpeed <= 0.0F) {
							this.rising = false;
							this.bounceSpeed = this.initialBounceSpeed;
						}
					} else {
						// Falling shrinks the rectangle back at the same rate. When the speed hits
						// zero, bottom is reset to top+height, and the next bounce starts only if
						// fewer than bounceLimit have completed.
						this.bounceSpeed -= this.gravity
								* elapsedTimeForThisLoop;
						this.bounds.top += elapsedTimeForThisLoop
								* this.bounceSpeed;
						this.bounds.bottom -= elapsedTimeForThisLoop
								* this.bounceSpeed;
						if (this.bounceSpeed <= 0.0F) {
							this.bounds.bottom = (this.bounds.top + this.height);
							this.rising = true;
							this.bounceSpeed = this.initialBounceSpeed;
							this.bounceTime = 0L;
							this.bounceCount += 1;
							if (this.bounceCount < this.bounceLimit)
								this.bounceTime = System.currentTimeMillis();
						}
					}
				}
				boolean moved = false;
				if (this.bounds != null && slideTime != 0) {
					// X轴方向上配合重力感应滑动
					long elapsedTimeForThisFrame = System.currentTimeMillis()
							- slideTime;
					slideTime = System.currentTimeMillis();
					// The velocity changes by slideAccel each ms. Its product with slideAccel
					// becomes non-negative once the velocity has reached zero or crossed to the
					// acceleration's sign, which ends the glide. Example: if dpToPx(4.5f) gives 9,
					// the rate is 0.00009 px/ms², so a start of 0.1 px/ms stops after about 1.1 s.
					slideSpeed += elapsedTimeForThisFrame * slideAccel;
					if (slideSpeed * slideAccel >= 0.0F) {
						slideTime = 0L;
						slideSpeed = 0.0F;
					}
					bounds.offset(slideSpeed * elapsedTimeForThisFrame, 0.0F);
					moved = true;
				}
				if (this.bounds != null && driftTime != 0) {
					// Y轴方向（竖直大方向）上配合重力感应滑动
					long ms = System.currentTimeMillis() - driftTime;
					driftTime = System.currentTimeMillis();
					// Same decay-and-stop rule as the horizontal glide, applied to the y offset.
					driftSpeed += ms * driftAccel;
					if (driftSpeed * driftAccel >= 0.0F) {
						driftTime = 0L;
						driftSpeed = 0f;
					}
					bounds.offset(0.0F, ms * driftSpeed);
					moved = true;
				}
				// 滑动后检查屏幕边界
				if (moved) {
					// A glide can push the particle off screen; this pulls it back, and the edge
					// value returned is not needed here.
					checkBounds();
				}

				if (this.fadeOutTime != 0L) {
					// 粒子淡出
					long elapsedTimeForThisLoop = System.currentTimeMillis()
							- this.fadeOutTime;
					this.fadeOutTime = System.currentTimeMillis();
					// Counts down from the drawAlpha that fadeOut captured.
					fadeOutAlpha -= elapsedTimeForThisLoop * fadeOutRate;
					drawAlpha = ((int) (0.5F + this.fadeOutAlpha));
					if (this.drawAlpha > 255)
						this.drawAlpha = 255;
					if (this.drawAlpha <= 0) {
						this.drawAlpha = 0;
						this.fadeOutAlpha = this.drawAlpha;
						this.fadeOutTime = 0L;
						// The listener runs inside draw, so it may change the owner's list while
						// the owner is iterating over it.
						if (this.listener != null)
							this.listener.onFaded(this);
					}
				}
			}
			// 画粒子、 type为0时按宽高比缩放后画Bitmap、 否则直接画Bitmap
			paint.setAlpha(this.drawAlpha);
			if (this.type == 0) {
				canvas.save();
				// Type 0 is scaled vertically by height/width around its centre, which is how the
				// bounce becomes visible; other types are drawn unscaled from the top-left corner.
				canvas.scale(1.0F, this.bounds.height() / this.bounds.width(),
						this.bounds.centerX(), this.bounds.centerY());
				canvas.drawBitmap(this.bitmap, this.bounds.left,
						this.bounds.top, paint);
				canvas.restore();
			} else {
				canvas.drawBitmap(this.bitmap, this.bounds.left,
						this.bounds.top, paint);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 方法介绍:反弹上浮、
	 */
	public final void startBounce() {
		// Picks 5 to 9 bounces and restores the speed, so every sequence begins with a full rise.
		this.bounceLimit = (this.random.nextInt(5) + 5);
		this.bounceCount = 0;
		this.bounceTime = System.currentTimeMillis();
		this.bounceSpeed = this.initialBounceSpeed;
		this.rising = true;
	}

	/**
	 * 方法介绍:检查是否超出屏幕边界、超出时拉回、
	 * 
	 * @return 碰到的边界：0左、1上、2右、3下、-1未超出
	 */
	private int checkBounds() {
		// A particle may lie wholly off the left or top edge by up to its own size, or start
		// exactly at the right or bottom edge, before it is clamped there. The vertical result
		// overwrites the horizontal one, so 1 or 3 is returned when both axes overflow.
		int which = -1;
		if (this.bounds != null) {
			if (this.bounds.left <= -this.bounds.width()) {
				this.bounds.offset(-this.bounds.width() - this.bounds.left,
						0.0F);
				which = 0;
			} else if (this.bounds.left >= DisplayUtil.width) {
				this.bounds.offset(DisplayUtil.width - this.bounds.left, 0.0F);
				which = 2;
			}
			if (this.bounds.top <= -this.bounds.height()) {
				this.bounds.offset(0.0F,
						-this.bounds.height() - this.bounds.top);
				which = 1;
			} else if (this.bounds.top >= DisplayUtil.height) {
				this.bounds.offset(0.0F, DisplayUtil.height - this.bounds.top);
				which = 3;
			}
		}
		return which;
	}

	/**
	 * 方法介绍:慢慢滑入所滑方向、
	 */
	public final void slideHorizontal(float delta) {
		// A positive delta gets a negative acceleration and a negative delta a positive one, so
		// the glide always slows toward zero.
		if (delta > 0.0F) {
			this.slideAccel = (-Math.abs(this.slideAccel));
		} else {
			this.slideAccel = Math.abs(this.slideAccel);
		}
		this.slideSpeed = delta;
		this.slideTime = System.currentTimeMillis();
	}

	/**
	 * 方法介绍：垂直上下滑入所滑方向、
	 */
	public final void slideVertical(float delta) {
		// Same sign rule as slideHorizontal, with the magnitude taken from slideAccel.
		if (delta > 0.0F) {
			this.driftAccel = (-Math.abs(this.slideAccel));
		} else {
			this.driftAccel = Math.abs(this.slideAccel);
		}
		this.driftSpeed = delta;
		this.driftTime = System.currentTimeMillis();
	}

	/**
	 * 方法介绍:开始移动、 利用随机数计算偏移值X和偏移值Y、
	 */
	public final void startMoving() {
		if (this.random != null) {
			this.moveTime = System.currentTimeMillis();
			// nextInt() % 5 lies in -4..4, so each speed is one of nine steps from -0.02 to 0.02
			// px per ms, and it can be 0 on either axis.
			this.speedX = (this.random.nextInt() % 5 / 200.0F);
			this.speedY = (this.random.nextInt() % 5 / 200.0F);
		}
	}

	/**
	 * 方法介绍:显现粒子、
	 */
	public final void fadeIn() {
		// Cancels any fade-out and continues from the current drawAlpha rather than from 0.
		this.fadeOutTime = 0L;
		this.fadeInTime = System.currentTimeMillis();
		this.alpha = this.drawAlpha;
	}

	/**
	 * 方法介绍:消散粒子、
	 */
	public final void fadeOut() {
		// Cancels any fade-in; the fade-out starts from whatever alpha was reached.
		this.fadeInTime = 0L;
		this.fadeOutTime = System.currentTimeMillis();
		this.fadeOutAlpha = this.drawAlpha;
	}

	/**
	 * 方法介绍:设置是否更新动画、
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * 方法介绍:获取反弹起始时间戳、
	 */
	public final long getBounceTime() {
		return this.bounceTime;
	}

	/**
	 * 方法介绍:获取粒子类型、
	 */
	public final int getType() {
		return this.type;
	}

	/**
	 * 方法介绍:释放资源、
	 */
	public final void recycle() {
		// Run this only once the particle is no longer drawn, since draw paints this bitmap.
		if (this.bitmap != null) {
			if (!this.bitmap.isRecycled())
				bitmap.recycle();
			this.bitmap = null;
		}
	}
}
