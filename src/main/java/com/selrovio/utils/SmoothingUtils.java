/*
 * Blends a new sample into the previous one with exponential decay: the weight
 * exp(-deltaTime/timeConst) goes to prevValue, and deltaTime <= 0 returns prevValue unchanged.
 */
package com.selrovio.utils;

public class SmoothingUtils {

	public static float blendWithDecay(float newValue, float prevValue, float timeConst, float deltaTime){
		float weight = decayFactor(timeConst,deltaTime);
		return (1.f-weight)*newValue + weight*prevValue;
	}

	public static float decayFactor(float timeConst, float deltaTime){
		float weight = 1.f;
		if (deltaTime > 0){
			weight = (float)Math.exp(-deltaTime/timeConst);
		}

		return weight;
	}

}
