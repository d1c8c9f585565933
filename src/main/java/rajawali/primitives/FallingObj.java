/*
 * Moves a scaled object on a fixed z plane across the view, and respawns it with fresh random
 * settings once it leaves a box sized from the camera distance and frustum. The constructor stores
 * the camera and frustum values and then places the object. Each placement draws a new random
 * start x fraction and new per-step x and y shifts. ShiftNext is meant to be called repeatedly: it
 * adds the shifts, scaled by its multiplier, and respawns the object when either coordinate passes
 * its limit. The direction sign sets both the vertical edge the object starts from and the way it
 * travels.
 */
package rajawali.primitives;

import java.util.Random;

import android.opengl.GLES20;

import rajawali.BaseObject3D;

public class FallingObj extends BaseObject3D {

	/**
	 * Distance moved per call before scaling by the time multiplier. SetRandomNumbers overwrites
	 * both values on every placement, so values assigned from outside last only until the next
	 * respawn.
	 */
	public float xShift = 1f;
	public float yShift = 1f;
	public float xInitial = 1f;
	public float yInitial = 0f;
	public float xLimit = 0f;
	public float yLimit = 0f;
	/**
	 * Starting x as a fraction of the half-width at the object's depth. The presets stay within
	 * ±0.97, so the spawn point stays inside xLimit.
	 */
	float ran_xInitialPos = 1f;
	public float shiftFactor = 0.03f;
	/**
	 * Evaluated once at construction from the initial shiftFactor of 0.03, giving 0.003 here and
	 * 0.027 below. Changing shiftFactor later does not update them.
	 */
	public float minSpeed = 0.1f * shiftFactor;
	public float maxSpeed = 0.9f * shiftFactor;
	private float objScale = 0.125f;
	private int direction = 1; // Direction of iteration
	private float camZ = 0.0f; // Current camera position on Z-axis
	private float frustumH = 0.0f; // Frustum height (in local space coordinates)
	private float frustumW = 0.0f; // Frustum width (in local space coordinates)
	
	/**
	 * Every setPosition call reuses this depth, so the object never leaves this z plane. The
	 * distance camZ minus this value scales all spawn positions and limits.
	 */
	private float flyingObjZPosition = 3.0f;	// Z position of object
	
	public boolean isSelfDestructive = false;
	
	public float visibilityShift = 0f;
	public float visibilityLimit = 0f;
	
	public FallingObj(int dir, float cameraZ, float frustumHeight, float frustumWidth, float scale) {
		
		// Camera position
		camZ = cameraZ;
		// Set reverse flag (direction of iteration)
		objScale = scale;
		direction = dir;
		frustumH = frustumHeight;
		
		// camZ, direction, frustumH and frustumW must all be stored before the placement call
		// below, because SetInitialPosition and SetRandomNumbers read them. Placing earlier would
		// compute shifts and positions from the field defaults.
		frustumW = frustumWidth;
		// Provide initial object position (on frustum extent)
		
		SetInitialPosition();
		
		setScale(objScale);
		
		// Sets the inherited alphaType to the GL blend factor one-minus-source-alpha.
		alphaType = GLES20.GL_ONE_MINUS_SRC_ALPHA;
	} 
	
	// Generate random numbers
	private void SetRandomNumbers()
    {
		Random r = new Random();
		// nextFloat returns a value in [0, 1), so scaling by 27 and truncating yields an index
		// from 0 to 26, each equally likely.
		int caseIndex = (int)(r.nextFloat() * 27f);
            // Each case sets three values. The first is a start-x fraction. The second is a
            // horizontal shift as a fraction of frustumW, where a negative value drifts toward
            // negative x. The third is a vertical shift as a fraction of frustumH, whose sign
            // follows direction.
            switch (caseIndex)
            {
            	case 0:
            		ran_xInitialPos = -0.30f;
            		xShift = frustumW * 0.05f;
            		yShift = frustumH * 0.08f * direction;
            		break;
            	case 1:
            		ran_xInitialPos = 0.30f;
            		xShift = frustumW * 0.04f;
            		yShift = frustumH * 0.07f * direction;
            		break;
            	case 2:
            		ran_xInitialPos = 0.90f;
            		xShift = frustumW * 0.02f;
            		yShift = frustumH * 0.05f * direction;
            		break;
            	case 3:
            		ran_xInitialPos = 0.90f;
            		xShift = frustumW * 0.04f;
            		yShift = frustumH * 0.045f * direction;
            		break;
            	case 4:
            		ran_xInitialPos = 0.0f;
            		xShift = frustumW * 0.025f;
            		yShift = frustumH * 0.045f * direction;
            		break;
            	case 5:
            		ran_xInitialPos = -0.1f;
            		xShift = frustumW * -0.025f;
            		yShift = frustumH * 0.065f * direction;
            		break;
            	case 6:
            		ran_xInitialPos = -0.7f;
            		xShift = frustumW * 0.035f;
            		yShift = frustumH * 0.065f * direction;
            		break;
            	case 7:
            		ran_xInitialPos = -0.56f;
            		xShift = frustumW * 0.03f;
            		yShift = frustumH * 0.08f * direction;
            		break;
            	case 8:
            		ran_xInitialPos = 0.90f;
            		xShift = frustumW * 0.02f;
            		yShift = frustumH * 0.05f * direction;
            		break;
            	case 9:
            		ran_xInitialPos = 0.2f;
            		xShift = frustumW * 0.03f;
            		yShift = frustumH * 0.08f * direction;
            		break;
            	case 10:
            		ran_xInitialPos = -0.20f;
            		xShift = frustumW * -0.017f;
            		yShift = frustumH * 0.06f * direction;
            		break;
            	case 11:
            		ran_xInitialPos = 0.40f;
            		xShift = frustumW * 0.017f;
            		yShift = frustumH * 0.072f * direction;
            		break;
            	case 12:
            		ran_xInitialPos = -0.40f;
            		xShift = frustumW * 0.037f;
            		yShift = frustumH * 0.06f * direction;
            		break;
            	case 13:
            		ran_xInitialPos = 0.45f;
            		xShift = frustumW * -0.017f;
            		yShift = frustumH * 0.07f * direction;
            		break;
            	case 14:
            		ran_xInitialPos = -0.45f;
            		xShift = frustumW * 0.03f;
            		yShift = frustumH * 0.072f * direction;
            		break;
            	case 15:
            		ran_xInitialPos = 0.55f;
            		xShift = frustumW * 0.040f;
            		yShift = frustumH * 0.06f * direction;
            		break;
            	case 16:
            		ran_xInitialPos = -0.55f;
            		xShift = frustumW * 0.050f;
            		yShift = frustumH * 0.08f * direction;
            		break;
            	case 17:
            		ran_xInitialPos = 0.63f;
            		xShift = frustumW * -0.030f;
            		yShift = frustumH * 0.05f * direction;
            		break;
            	case 18:
            		ran_xInitialPos = -0.63f;
            		xShift = frustumW * 0.06f;
            		yShift = frustumH * 0.05f * direction;
            		break;
            	case 19:
            		ran_xInitialPos = 0.72f;
            		xShift = frustumW * -0.014f;
            		yShift = frustumH * 0.025f * direction;
            		break;
            	case 20:
            		ran_xInitialPos = -0.72f;
            		xShift = frustumW * 0.014f;
            		yShift = frustumH * 0.045f * direction;
            		break;
            	case 21:
            		ran_xInitialPos = 0.81f;
            		xShift = frustumW * 0.043f;
            		yShift = frustumH * 0.055f * direction;
            		break;
            	case 22:
            		ran_xInitialPos = -0.81f;
            		xShift = frustumW * -0.033f;
            		yShift = frustumH * 0.055f * direction;
            		break;
            	case 23:
            		ran_xInitialPos = 0.93f;
            		xShift = frustumW * -0.023f;
            		yShift = frustumH * 0.05f * direction;
            		break;
            	case 24:
            		ran_xInitialPos = -0.93f;
            		xShift = frustumW * 0.033f;
            		yShift = frustumH * 0.05f * direction;
            		break;
            	case 25:
            		ran_xInitialPos = 0.78f;
            		xShift = frustumW * 0.033f;
            		yShift = frustumH * 0.045f * direction;
            		break;
            	case 26:
            		ran_xInitialPos = -0.78f;
            		xShift = frustumW * -0.033f;
            		yShift = frustumH * 0.035f * direction;
            		break;
            	case 27:
            		ran_xInitialPos = 0.97f;
            		xShift = frustumW * -0.017f;
            		yShift = frustumH * 0.045f * direction;
            		break;
            	default:
            		ran_xInitialPos = -0.97f;
            		xShift = frustumW * -0.027f;
            		yShift = frustumH * 0.045f * direction;
            		break;
            }
    }
	
	// Set initial position for new falling object
	private void SetInitialPosition()
    {
		// Prepare new randomized config numbers for object [positioning and speed shift]
        SetRandomNumbers();
        
        // Example: camZ 6, frustumW 1 and the preset 0.30 give 0.30 × 3 × 1 = 0.9.
        xInitial = ran_xInitialPos * (camZ - flyingObjZPosition) * frustumW;
        
        // Start at the edge of the frustum height, on the side given by the direction
        yInitial = -1f * (camZ - flyingObjZPosition) * frustumH * direction;
        setPosition(xInitial, yInitial, flyingObjZPosition);
        
        // The 0.3 margin keeps the spawn point strictly inside the box. With camZ 6 and frustumH
        // 1, yInitial is -3 while yLimit is 3.3, so ShiftNext does not respawn the object at once.
        xLimit = (camZ - flyingObjZPosition) * frustumW + 0.3f;
        yLimit = (camZ - flyingObjZPosition) * frustumH + 0.3f;
    }
	
	/**
	 * Moves by xShift and yShift times the multiplier, so a multiplier of 2 covers two unit steps
	 * in one call. Example: with yShift 0.08 (case 0, frustumH 1, direction 1) and multiplier 1, y
	 * climbs from -3 and passes 3.3 on the 79th call, reaching 3.32.
	 */
	public void ShiftNext(float timeIntervalMultiplier)
	{
		// The position is read back through getX and getY, and z is pinned to the fixed plane. The
		// limit check runs after this move in the same call, so an out-of-box position is replaced
		// by a fresh spawn before the caller continues.
		setPosition(getX() + xShift * timeIntervalMultiplier, getY() + yShift * timeIntervalMultiplier, flyingObjZPosition);
		// If at the limit: reset initial position and create again at the far side of the frustum (Y dimension)
		if ((Math.abs(getX()) > xLimit) || (Math.abs(getY()) > yLimit))
			SetInitialPosition();
    }
	
}
