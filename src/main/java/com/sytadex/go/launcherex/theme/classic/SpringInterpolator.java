package com.sytadex.go.launcherex.theme.classic;

import android.view.animation.Interpolator;

/**
 * 弹簧阻尼插值器
 */
public final class SpringInterpolator implements Interpolator {
	float elapsedTime; // 经过的时间
	boolean settled; // 结束的时候的标志，表明系统是否稳定（velocity 和 displacement都小于阈值）
	int frameCount;
	long lastFrameTime;
	SpringConfig config;
	float velocity, position;

	double zeta; // 阻尼比
	double omega0; // 固有频率
	double omegaD; // damped natural frequency，阻尼固有频率
	double decay; // exponential decay = damping / 2
	double amplitude; // amplitude, b = (decay * x0 + v0) / omegaD; y = (b * sin(omegaD * t) + x0 * cos(omegaD * t)) * pow(M_E, - decay * t) + 1
	double initialOffset; // x0 = targetValue - 1.0

	public SpringInterpolator(SpringConfig springConfig) {
		config = (springConfig == null) ? new SpringConfig() : springConfig;
		reset();
		// pre computed values
		omega0 = Math.sqrt(config.stiffness);
		zeta = config.damping / 2.0f / omega0;
		decay = config.damping / 2.0f;
		// Clamped so that overdamped configs fall into the critically damped branch of step().
		zeta = zeta > 1 ? 1 : zeta;
		omegaD = omega0 * Math.sqrt(1.0 - zeta * zeta);
		if (zeta == 1) {
			// At zeta 1, omegaD would be 0 and amplitude would divide by zero. Setting it to 1
			// gives amplitude = decay*x0 + v0.
			omegaD = 1;
		}
		initialOffset = config.targetValue - 1.0; // 终点位置－起点位置
		// velocity here is startVelocity, set by reset() above, so reset() must run first.
		amplitude = (decay * initialOffset + velocity) / omegaD;
		// 未指定运行时间时，通过模拟计算弹性Animation的运行时间
		if (config.duration <= 0) {
			// Each 1/64 s step adds 15 ms, since the long += truncates 15.625. The 5000 ms cap
			// stops the loop after 334 steps.
			config.duration = 0L;
			final float frameRate = 1 / 64f;
			while (!settled && config.duration < 5000) {
				step(frameRate);
				config.duration += frameRate * 1000;
			}
			// 计算运行时间时调用了step函数，这里重置状态，方便以后调用
			reset();
		}
	}

	// 复位
	final void reset() {
		elapsedTime = 0;
		// At t=0, step() gives 1 + x0 = targetValue. The curve then settles toward 1.
		position = config.targetValue;
		velocity = config.startVelocity;
		settled = false;
		lastFrameTime = -1;
	}

	// 按时间步长推进弹簧系统，返回当前位置
	private float step(float time) {
		if (settled) {
			// Once settled, the output is exactly 1 and the state no longer changes.
			return 1.0f;
		}
		elapsedTime += time;
		double displacement;
		double derivative;
		if (zeta == 1) {
			// 临界阻尼
			derivative = amplitude;
			displacement = initialOffset + elapsedTime * amplitude;
		} else {
			double phase = elapsedTime * omegaD;
			derivative = Math.cos(phase);
			double sine = Math.sin(phase);
			// 不充分阻尼模型 y = (b * sin(omegaD * x) + x0 * cos(omegaD * x)) * pow(M_E, - decay * x) + 1
			displacement = derivative * initialOffset + sine * amplitude;
			derivative = -sine * initialOffset * omegaD + derivative * amplitude * omegaD;
		}
		double exponentialDecay = Math.exp(-decay * elapsedTime);
		velocity = (float) (displacement * (-decay * exponentialDecay) + derivative * exponentialDecay);
		position = 1 + (float) (exponentialDecay * displacement);
		// settled == (fabs(exponentialDecay * displacement) < threshold && fabs(velocity) < threshold)
		settled = Math.abs(exponentialDecay * displacement) < config.threshold
				&& Math.abs(velocity) < config.threshold;
		return position;
	}

	public final long getDuration() {
		return config.duration;
	}

	@Override
	public final float getInterpolation(float input) {
		// Calls advance the spring state, so input should rise between calls. A new run needs
		// reset().
		long timeElapsed = (long) (input * getDuration());
		// 第一次调用时没有上一帧的时间，以当前时间作为起点
		if (lastFrameTime < 0) {
			lastFrameTime = timeElapsed;
			frameCount = 0; // important
		}

		long deltaInMs = timeElapsed - lastFrameTime;
		lastFrameTime = timeElapsed;

		float deltaInSeconds = deltaInMs / 1000f;
		float f;
		// Caps the step at 1/64 s for the first four frames and 3/128 s after, so a long frame gap
		// cannot jump the spring.
		if (frameCount < 4) {
			f = Math.min(deltaInSeconds, 1 / 64f);
		} else {
			f = Math.min(deltaInSeconds, 3 / 128f);
		}
		frameCount++;
		return step(f);
	}

	/**
	 * 类名称：SpringConfig 
	 * 类描述：弹簧参数
	 */
	public static final class SpringConfig {
		// Rest speed threshold
		public float threshold = 1e-5f;
		// initial velocity
		public float startVelocity = 0;
		// target position
		public float targetValue = 0;
		public long duration = 0;
		// spring stiffness coefficient
		public float stiffness = 500.0f;
		// friction coefficient
		public float damping = 10.0f;

		/**
		 * Constructor of SpringConfig
		 */
		public SpringConfig() {

		}

		/**
		 * Constructor of SpringConfig with an initial velocity of 40
		 * @param flag
		 *            unused
		 */
		public SpringConfig(byte flag) {
			stiffness = 500.0f;
			damping = 10.0f;
			startVelocity = 40;
		}

	}
}
