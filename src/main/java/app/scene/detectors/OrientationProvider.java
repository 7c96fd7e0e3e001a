/*
 * Tracks device orientation by fusing sensors and sends pitch, roll, yaw and gravity to attached
 * scene elements that implement MotionListener. Accelerometer and magnetometer readings seed an
 * orientation quaternion once; those two sensors are then unregistered, and gyroscope samples
 * rotate the quaternion forward in time. Gravity readings are stored with axes adjusted to the
 * display rotation captured in the constructor. Only gyroscope events turn the quaternion into
 * display-remapped angles and notify listeners.
 */
package app.scene.detectors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import app.scene.core.Element;
import app.scene.manager.ViewProxyManager;
import app.util.AppUtils;

import java.util.Arrays;

import org.apache.commons.math3.complex.Quaternion;

public class OrientationProvider extends BaseSensorListener {

	public SensorManager sensorManager;
	/**
	 * Current orientation, with q0 as the scalar part; it is null until the first accelerometer
	 * event and is replaced, not mutated, on each update.
	 */
	public Quaternion orientationQuaternion;
	public double[] deltaQuaternionValues = new double[4];

	/**
	 * Azimuth, pitch and roll in radians, as written by SensorManager.getOrientation; all are zero
	 * until the first gyroscope event after initialization.
	 */
	public float[] orientationAngles = new float[3];
	public float[] rotationVector = new float[4];
	public float[] rotationMatrix = new float[9];
	public float deltaTime = 0;

	/**
	 * Set once the accelerometer and magnetometer yield a valid rotation matrix; gyroscope
	 * integration and angle output wait on it.
	 */
	public boolean initialized = false;

	public float[] gyroValues = new float[3];
	public float[] magneticValues = new float[3];
	public float[] accelerometerValues = new float[3];
	public float[] gravityValues = new float[3];
	public float[] tempRotationMatrix = new float[9];
	public float[] tempOrientation = new float[3];

	/**
	 * Sensor event timestamps are in nanoseconds; a previousTimestamp of zero marks that no
	 * gyroscope sample has been integrated yet.
	 */
	public long currentTimestamp = 0;
	public long previousTimestamp = 0;
	public Quaternion gyroQuaternion;

	/**
	 * Surface rotation is read once in the constructor, then used for every gravity remap and
	 * every matrix remap.
	 */
	public int displayRotation;

	public OrientationProvider(Context context) {
		super(context);

		Activity activity;
		if ( context instanceof PSCProjectFolderActivity) {
			activity = (PSCProjectFolderActivity)context;
		} else {
			activity = AppUtils.getForegroundActivity();
		}

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	@Override
	public void start() {
		listening = true;
		if (sensorManager != null) {
			// A delay of 0 equals SensorManager.SENSOR_DELAY_FASTEST, so each sensor reports as
			// fast as it can.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 0);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 0);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 0);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), 0);
		}
	}

	@Override
	public void stop() {
		listening = false;
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, accelerometerValues, 0, gyroValues.length);
			// This fails until a magnetometer sample has filled magneticValues, so early
			// accelerometer events leave initialized false.
			boolean success = SensorManager.getRotationMatrix(tempRotationMatrix, null, accelerometerValues, magneticValues);
			if (success) {
				SensorManager.getOrientation(tempRotationMatrix, tempOrientation);
				initialized = true;
			}

			// Initial orientation quaternion built from the accelerometer/magnetometer angles
			double cX = Math.cos(tempOrientation[0] / 2);
			double sX = Math.sin(tempOrientation[0] / 2);

			double cY = Math.cos(- tempOrientation[1] / 2);
			double sY = Math.sin(- tempOrientation[1] / 2);

			double cZ = Math.cos(tempOrientation[2] / 2);
			double sZ = Math.sin(tempOrientation[2] / 2);

			double cXcY = cX * cY;
			double sXsY = sX * sY;

			double sXcY = sX * cY;
			double cXsY = cX * sY;

			// Worked case: all three angles zero give c terms of 1 and s terms of 0, so the
			// quaternion is (1, 0, 0, 0), the identity.
			double quatW = (cXcY * cZ - sXsY * sZ);
			double quatX = (cXsY * cZ - sXcY * sZ);
			double quatY = (cXcY * sZ + sXsY * cZ);
			double quatZ = (sXcY * cZ + cXsY * sZ);

			orientationQuaternion = new Quaternion(quatW, quatX, quatY, quatZ);

			// After a valid seed both sensors are dropped, so orientation then comes from the
			// gyroscope alone and this block stops running until start registers them again.
			if (initialized && sensorManager != null) {
				sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
				sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
			}
		}

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, magneticValues, 0, gyroValues.length);
		}

		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			System.arraycopy(event.values, 0, gyroValues, 0, gyroValues.length);

			currentTimestamp = event.timestamp;

			if (initialized) {
				// The first gyroscope sample after initialization only records its timestamp,
				// since there is no interval to integrate yet.
				if (previousTimestamp != 0) {
					// Integrate the gyroscope rotation over the elapsed time
					deltaTime = (currentTimestamp - previousTimestamp) * 1e-9f;
					float gyroMagnitude = (float) Math.sqrt(Math.pow(gyroValues[0], 2) + Math.pow(gyroValues[1], 2)
							+ Math.pow(gyroValues[2], 2));
					// Normalizing yields the rotation axis; near-zero rates skip it to avoid
					// dividing by zero, and the rotation angle is then about zero anyway.
					if (gyroMagnitude > 1e-9f) {
						gyroValues[0] /= gyroMagnitude;
						gyroValues[1] /= gyroMagnitude;
						gyroValues[2] /= gyroMagnitude;
					}

					// Example: a rate of 1 rad/s over 0.02 s gives thetaOverTwo 0.01, so the delta
					// quaternion is about (0.99995, 0.0099998 times the axis).
					double thetaOverTwo = gyroMagnitude * deltaTime / 2.0f;
					float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
					float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
					deltaQuaternionValues[0] = sinThetaOverTwo * gyroValues[0];
					deltaQuaternionValues[1] = sinThetaOverTwo * gyroValues[1];
					deltaQuaternionValues[2] = sinThetaOverTwo * gyroValues[2];
					deltaQuaternionValues[3] = cosThetaOverTwo;

					gyroQuaternion = new Quaternion(deltaQuaternionValues[3], Arrays.copyOfRange(deltaQuaternionValues, 0, 3));

					double oldW = orientationQuaternion.getQ0();
					double oldX = orientationQuaternion.getQ1();
					double oldY = orientationQuaternion.getQ2();
					double oldZ = orientationQuaternion.getQ3();

					double gyroW = gyroQuaternion.getQ0();
					double gyroX = gyroQuaternion.getQ1();
					double gyroY = gyroQuaternion.getQ2();
					double gyroZ = gyroQuaternion.getQ3();

					// This is the Hamilton product old times delta, so each gyroscope step,
					// measured in the device frame, is applied on the right of the current
					// orientation.
					double resultW = oldW * gyroW - oldX * gyroX - oldY * gyroY - oldZ * gyroZ;
					double resultX = oldW * gyroX + oldX * gyroW + oldY * gyroZ - oldZ * gyroY;
					double resultY = oldW * gyroY - oldX * gyroZ + oldY * gyroW + oldZ * gyroX;
					double resultZ = oldW * gyroZ + oldX * gyroY - oldY * gyroX + oldZ * gyroW;

					orientationQuaternion = new Quaternion(resultW, resultX, resultY, resultZ);
				}
				previousTimestamp = currentTimestamp;
			}
		}

		if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
			gravityValues[0] = event.values[0];
			gravityValues[1] = event.values[1];
			gravityValues[2] = event.values[2];

			// X and Y are swapped or negated to follow the display rotation, as the rotation matrix
			// is remapped below, and Z stays raw. Any other rotation value keeps the raw axes.
			switch (displayRotation) {
				case Surface.ROTATION_0:
					// Example: in ROTATION_0 a raw reading of (1, 2, 9.8) is sent as (2, -1, 9.8).
					gravityValues[0] = event.values[1];
					gravityValues[1] = -event.values[0];
					break;
				case Surface.ROTATION_90:
					gravityValues[0] = -event.values[0];
					gravityValues[1] = -event.values[1];
					break;
				case Surface.ROTATION_180:
					gravityValues[0] = -event.values[1];
					gravityValues[1] = event.values[0];
					break;
				case Surface.ROTATION_270:
					gravityValues[0] = event.values[0];
					gravityValues[1] = event.values[1];
					break;
			}
		}

		// Accelerometer, magnetometer and gravity events only update state; listeners are notified
		// once per gyroscope sample.
		if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE)
			return;

		if (initialized) {
			// getRotationMatrixFromVector expects (x, y, z, w), so the scalar part q0 goes last.
			rotationVector[0] = (float) orientationQuaternion.getVectorPart()[0];
			rotationVector[1] = (float) orientationQuaternion.getVectorPart()[1];
			rotationVector[2] = (float) orientationQuaternion.getVectorPart()[2];
			rotationVector[3] = (float) orientationQuaternion.getQ0();

			SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
			float[] remappedRotationMatrix = new float[9];
			switch (displayRotation) {
				case Surface.ROTATION_0:
					// Each case maps the device axes to screen axes for that rotation, matching
					// the gravity swap above.
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedRotationMatrix);
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedRotationMatrix);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedRotationMatrix);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedRotationMatrix);
					break;
			}
			rotationMatrix = remappedRotationMatrix;
			// orientationAngles receives azimuth at index 0, pitch at index 1 and roll at index 2,
			// which are read out below as yaw, pitch and roll.
			SensorManager.getOrientation(rotationMatrix, orientationAngles);
		}

		// Before initialization these stay zero, yet listeners are still notified with zero angles
		// and the current gravity.
		float pitch = orientationAngles[1];
		float roll = orientationAngles[2];
		float yaw = orientationAngles[0];

		// Only ids in dataMap whose proxy is an attached MotionListener receive the update.
		for ( String id : dataMap.keySet() ) {
			Element element = ((ViewProxyManager) manager).getViewProxy(id);
			if ( element != null && element instanceof MotionListener ) {
				if ( element.isAttached() ) {
					((MotionListener) element).onMotion(pitch, roll, yaw, gravityValues[0], gravityValues[1], gravityValues[2]);
				}
			}
		}
	}
}
