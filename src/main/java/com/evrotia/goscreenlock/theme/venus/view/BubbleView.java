/*
 * Effect view that keeps a list of Bubble particles, adds new ones every two seconds while
 * drawing, and paints them all whenever a frame tick calls postInvalidate. Each spawned bubble
 * fades in, wanders, and is scheduled through the handler to fade out 6 to 12 s later. When its
 * fade-out ends, it calls onFaded and is dropped from the list. Orientation readings, registered
 * in resume and dropped in pause, push every bubble into a slowing glide. release clears pending
 * messages, recycles every particle's bitmap and nulls the list.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.evrotia.goscreenlock.theme.venus.DisplayUtil;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 此类描述的是:关于极光特效的视图
 */
public final class BubbleView extends View implements SensorEventListener,
		Bubble.Listener, FrameListener {
	/**
	 * 粒子颜色、
	 */
	private static final int[] COLORS = new int[] { -1303398935, -1997275337,
			-1344027393, -1614676032, -1303398935 };
	/**
	 * 传感器偏移量的上限、
	 */
	private static final float MAX_DELTA = DisplayUtil.dpToPx(0.5f);
	/**
	 * 存储所有极光对象、粒子画笔
	 */
	List bubbles = new ArrayList();
	Paint paint;
	/**
	 * alpha、伪随机数
	 */
	int alpha = 255;
	/**
	 * Shared with every Bubble, which uses it for its drawable choice, wander direction and bounce
	 * count.
	 */
	Random random;
	/**
	 * 渐变起始时间戳、起始透明度、渐变时长、Bitmap、矩阵、结束透明度、
	 */
	long fadeStartTime = 0;
	/**
	 * A fadeStartTime of 0 means no fade is running. The fade runs from fadeStartAlpha to
	 * fadeEndAlpha.
	 */
	int fadeStartAlpha, fadeDuration;
	Bitmap bitmap;
	Matrix matrix;
	int fadeEndAlpha;
	/**
	 * 上次生成粒子时间、上次传感值-x、上次传感值-y
	 */
	private long lastSpawnTime = 0;
	/**
	 * Negated roll and pitch last acted on. They update only when a change of at least 15 is
	 * applied, so smaller tilts accumulate until they cross it.
	 */
	private float lastSensorX, lastSensorY;
	/**
	 * Created on the thread that builds the view; it only delivers the delayed fade-out messages
	 * from spawnBubble.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				// The message spawnBubble schedules to fade that bubble out.
				case 119:
					((Bubble) msg.obj).fadeOut();
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 构造方法
	 */
	public BubbleView(Context context) {
		super(context);
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.random = new Random();
		init();
	}

	/**
	 * 方法介绍:按照Bubble类的规格生成一个指定类型的粒子
	 */
	private void spawnBubble(int type, boolean initial) {
		// 初始生成时透明度随机产生、否则透明度为0再淡入
		int initialAlpha;
		if (initial) {
			// abs(nextInt() % 127) is 0..126, so initial bubbles start visible at 127 to 253,
			// while later ones start at 0 and rely on the fade-in.
			initialAlpha = Math.abs(this.random.nextInt() % 127) + 127;
		} else {
			initialAlpha = 0;
		}
		// 统计同类型粒子的数量、防止图形过多
		int sameTypeCount = 0;
		// Counts every bubble of this type still in the list, including those already fading out.
		if (this.bubbles != null)
			for (int k = this.bubbles.size() - 1;; k--) {
				if (k < 0)
					break;
				if (((Bubble) this.bubbles.get(k)).getType() == type)
					sameTypeCount++;
			}
		int color = COLORS[this.random.nextInt(COLORS.length)];
		// 类型0最多3个、类型1和类型2最多8个粒子
		int radius;
		switch (type) {
		case 0:
			// radius is half the side. Type 0 is 100 to 138 dp across, type 1 is 80 to 118 dp and type
			// 2 is 30 to 78 dp.
			if (sameTypeCount < 3)
				radius = DisplayUtil.dpToPx(Math.abs(this.random.nextInt() % 20) + 50);
			else
				return;
			break;
		case 1:
			if (sameTypeCount < 8)
				radius = DisplayUtil.dpToPx(Math.abs(this.random.nextInt() % 20) + 40);
			else
				return;
			break;
		case 2:
			if (sameTypeCount < 8) {
				radius = DisplayUtil.dpToPx(Math.abs(this.random.nextInt() % 25) + 15);
			} else
				return;
			break;
		default:
			return;
		}
		// 在屏幕内随机选取位置
		int x = Math.abs(this.random.nextInt()) % (int) (DisplayUtil.width - radius);
		int y = Math.abs(this.random.nextInt()) % (int) (DisplayUtil.height - radius);
		RectF rectF = new RectF(x, y, x + (radius << 1), y + (radius << 1));
		Bubble bubble = new Bubble(getContext(), rectF, color, initialAlpha, this.random, this, type);
		// The fade-in starts from initialAlpha, so initial bubbles rise from 127-253 to 255.
		bubble.fadeIn();
		bubble.startMoving();
		Message message = this.handler.obtainMessage();
		message.what = 119;
		message.obj = bubble;
		// Fade-out is scheduled 6 to 12 s ahead; release removes these messages so none arrive
		// after teardown.
		this.handler.sendMessageDelayed(message,
				6000 + Math.abs(this.random.nextInt()) % 6000);
		if (this.bubbles != null)
			this.bubbles.add(bubble);
	}

	/**
	 * 方法介绍:初始化6个极光球
	 */
	private void init() {
		this.matrix = new Matrix();
		this.lastSpawnTime = System.currentTimeMillis();
		// Six attempts with random types; an attempt is skipped when its type is at its cap, so
		// fewer than six bubbles may result.
		for (int i = 0; i < 6; i++) {
			spawnBubble(Math.abs(this.random.nextInt()) % 3, true);
		}
	}

	/**
	 * 方法介绍：恢复、所有极光球继续动画更新
	 */
	public final void resume() {
		// Bubbles are re-stamped before being re-enabled, so the paused time is not counted as
		// motion.
		this.alpha = 255;
		SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_UI);
		if (this.bubbles != null)
			for (int i = this.bubbles.size() - 1;; i--) {
				if (i < 0)
					return;
				((Bubble) this.bubbles.get(i)).resetTimestamps();
				((Bubble) this.bubbles.get(i)).setEnabled(true);
			}
		return;
	}

	/**
	 * 方法介绍:暂停、bubbles列表里面的所有极光球均停止动画更新、
	 */
	public final void pause() {
		((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		// Only stops updates; pending fade-out messages stay queued and may still start a fade
		// during the pause.
		if (this.bubbles != null)
			for (int i = this.bubbles.size() - 1;; i--) {
				if (i < 0)
					return;
				((Bubble) this.bubbles.get(i)).setEnabled(false);
			}
		return;
	}

	@Override
	public final void onTick(int frame) {
		// Each tick only requests a redraw; all animation is advanced in onDraw.
		postInvalidate();
	}

	@Override
	public final void release() {
		if (this.bitmap != null) {
			if (!this.bitmap.isRecycled())
				this.bitmap.recycle();
			this.bitmap = null;
		}
		if (this.handler != null)
			this.handler.removeCallbacksAndMessages(null);
		if (this.bubbles != null) {
			// Copies the list into an array before recycling each bubble's bitmap. The list is
			// then dropped, so onFaded and the sensor handler see null.
			Bubble[] bubbleArray = (Bubble[]) this.bubbles.toArray(new Bubble[0]);
			int count = bubbleArray.length;
			for (int j = 0; j < count; j++)
				bubbleArray[j].recycle();
			this.bubbles.clear();
			this.bubbles = null;
		}
		this.paint = null;
	}

	/**
	 * 方法介绍:更新整体透明度、定时生成新粒子并画出所有粒子
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		try {
			// Eases from fadeStartAlpha to fadeEndAlpha with a = 2(end-start)/d² and alpha(t) =
			// start + a*d*t - a*t*(t/2), which reaches end at t = d with zero slope. Example: 0 to
			// 255 over 1000 ms gives 191 at t = 500. After d the value stays at end, and a
			// negative elapsed holds start.
			if (this.fadeStartTime != 0L) {
				long elapsed = System.currentTimeMillis()- this.fadeStartTime;
				// 按匀减速曲线从起始透明度渐变到结束透明度
				float startAlpha = fadeStartAlpha;
				float newAlpha = fadeEndAlpha;
				long duration = fadeDuration;
				if (elapsed >= 0L) {
					float accel = (newAlpha - startAlpha) * 2f / (duration * duration);
					if (elapsed <= duration) {
						newAlpha = elapsed * (duration * accel) + startAlpha - elapsed * accel * (elapsed >> 1L);
					}
				} else {
					newAlpha = startAlpha;
				}
				this.alpha = (int) newAlpha;
				if (elapsed >= this.fadeDuration)
					this.fadeStartTime = 0L;
			}
			if (this.alpha > 255) {
				this.alpha = 255;
			} else if (this.alpha < 0) {
				this.alpha = 0;
			}
			// 每2秒产生1到6个极光粒子、并让部分类型0的粒子开始反弹
			if (System.currentTimeMillis() - this.lastSpawnTime > 2000L) {
				this.lastSpawnTime = System.currentTimeMillis();
				int j = 1 + Math.abs(this.random.nextInt()) % 6;
				int k = 0;
				// Makes j spawn attempts. It then gives each non-bouncing type 0 bubble an even
				// chance to start bouncing, before leaving through the label.
				spawning: while (true) {
					if (k >= j)
						for (int m = this.bubbles.size() - 1;; m--) {
							if (m < 0)
								break spawning;
							if ((((Bubble) this.bubbles.get(m)).getType() == 0)
									&& (this.random.nextBoolean())
									&& (((Bubble) this.bubbles.get(m)).getBounceTime() == 0L))
								((Bubble) this.bubbles.get(m)).startBounce();
						}
					spawnBubble(Math.abs(this.random.nextInt()) % 3, false);
					k++;
				}
			}
			// 画出bubbles内所有的粒子
			for (int i = this.bubbles.size() - 1;; i--) {
				if (i < 0)
					return;
				((Bubble) this.bubbles.get(i)).draw(canvas, this.paint);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public final void onSensorChanged(SensorEvent sensorEvent) {
		// values[1] is pitch and values[2] is roll, and both are
		// negated.
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// x轴方向滑入所滑的方向
			float x = -sensorEvent.values[2] - this.lastSensorX;
			float y = -sensorEvent.values[1] - this.lastSensorY;
			if (Math.abs(x) >= 15f) {
				// Clamped to ±MAX_DELTA. Each bubble then gets its own factor of 1 to 1.5, divided
				// by 12, so the glides spread. For example, with MAX_DELTA at 1 px, each glide
				// starts between about 0.083 and 0.125 px per ms.
				if (x > MAX_DELTA) {
					x = MAX_DELTA;
				} else if (x < -MAX_DELTA) {
					x = -MAX_DELTA;
				}
				if (bubbles != null)
					for (int i = this.bubbles.size() - 1; i >= 0; i--) {
						((Bubble) this.bubbles.get(i))
								.slideHorizontal(x * (1.0F + this.random.nextFloat() / 2.0F)
										/ 12.0F);
					}
				this.lastSensorX = (-sensorEvent.values[2]);
			}
			// y轴方向滑入所滑的方向
			if (Math.abs(y) >= 15f) {
				if (y > MAX_DELTA) {
					y = MAX_DELTA;
				} else if (y < -MAX_DELTA) {
					y = -MAX_DELTA;
				}
				if (bubbles != null)
					for (int i = this.bubbles.size() - 1; i >= 0; i--) {
						((Bubble) this.bubbles.get(i))
								.slideVertical(y * (1.0F + this.random.nextFloat() / 2.0F)
										/ 12.0F);
					}
				this.lastSensorY = (-sensorEvent.values[1]);
			}
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onFaded(Bubble bubble) {
		// Ignores calls that arrive after release has nulled the list.
		if ((this.bubbles != null) && (this.bubbles.contains(bubble)))
			this.bubbles.remove(bubble);
	}
}
