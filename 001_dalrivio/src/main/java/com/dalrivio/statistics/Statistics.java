/*
 * Static helpers that compute location and spread statistics over double, float and int arrays,
 * inclusive index ranges, and rows of (value, weight) pairs, plus two image helpers. Median
 * methods sort and then read the middle element or the mean of the two middle elements. The MAD
 * methods feed absolute deviations back into a median and scale the result by madToSigma. The
 * `bias` flag means two different things: on the median methods, true sorts a copy and false sorts
 * the caller's array in place; on the deviation methods, true divides by N and false by N-1.
 * maxPixelValue shares its cached result with callers through slot 23 of the caller's Object
 * array.
 */
package com.dalrivio.statistics;

import com.dalrivio.algebra.MatrixOps;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class Statistics {

	private static final short BYTE_MASK = 0xFF;
	private static final int SHORT_MASK = 0xFFFF;
	private static final long INT_MASK = 0xFFFFFFFFl;

	private static final double BYTE_LEVEL = Math.pow(2,8) - 1;
	private static final double SHORT_LEVEL = Math.pow(2,16) - 1;
	private static final double INT_LEVEL = Math.pow(2,32) - 1;

	/**
	 * 1.4826 is the usual factor that turns a median absolute deviation into a standard-deviation
	 * estimate for normally distributed data.
	 */
	public static final double madToSigma = 1.4826;
	public static final float madToSigmaFloat = 1.4826f;
	/**
	 * Equals sqrt(pi/2), about 1.2533, the factor that turns an average absolute deviation into a
	 * standard deviation for normal data.
	 */
	private static final double aadToSigma = 1 / Math.sqrt(2/Math.PI);
	private static final double epsilonAccuracy = Math.pow(10, -6);
	/**
	 * 2^-23, about 1.19e-7, which is the spacing of float values just above 1.0.
	 */
	private static final double machineEpsilon = Math.pow(2, -23);

	public static double mean(final double[] array) {
		if (array.length == 0)
			return 0;
		double sum = 0;
		for (int i=0; i<array.length; i++) {
			sum += array[i];
		}
		// An empty array returns 0 before this line, so the division never has a zero divisor.
		return sum / array.length;
	}

	public static float mean(final float[] array) {
		if (array.length == 0)
			return 0;
		float sum = 0;
		for (int i=0; i<array.length; i++) {
			sum += array[i];
		}
		return sum / array.length;
	}

	/**
	 * Averages the inclusive range low..high, and the divisor is the element count in that range.
	 * numElems is only checked for zero.
	 */
	public static float meanRange(final float[] array, final int low, final int high, final int numElems) {
		if (numElems == 0)
			return 0;
		float sum = 0;
		for (int i=low; i<=high; i++) {
			sum += array[i];
		}
		return sum / (high - low + 1);
	}

	/**
	 * The sum is kept in a float and the quotient is truncated toward zero, so {1, 2} gives 1.5
	 * and returns 1.
	 */
	public static int mean(final int[] array) {
		if (array.length == 0)
			return 0;
		float sum = 0;
		for (int i=0; i<array.length; i++) {
			sum += array[i];
		}
		return (int)(sum / array.length);
	}

	/**
	 * Each row holds a sample in [0] and its weight in [1]. The result is
	 * sum(value*weight)/sum(weight) over low..high, or 0 when the weights sum to zero or less.
	 */
	public static float weightedMean(final float[][] imageAndWeights, final int low, final int high) {
		float sumWeights = 0;
		for (int i=low; i<=high; i++) {
			sumWeights += imageAndWeights[i][1];
		}
		float wMean = 0;
		if (sumWeights > 0) {
			float sumSamples = 0;
			for (int i=low; i<=high; i++) {
				sumSamples += imageAndWeights[i][0] * imageAndWeights[i][1];
			}
			wMean = sumSamples / sumWeights;
		}
		return wMean;
	}

	public static float averageWeight(final float[][] imageAndWeights, final int low, final int high, final int arrayLength) {
		float sumWeights = 0;
		for (int i=low; i<=high; i++) {
			sumWeights += imageAndWeights[i][1];
		}
		// arrayLength cancels out, so the divisor is high - low + 1; for example, low=0 and high=3
		// divide by 4.
		return sumWeights / (arrayLength - low - (arrayLength -1 - high));
	}

	public static float medianRange(final float[] array, final int low, final int high) {
		// array.length cancels out, leaving high - low + 1 as the size of the range. The range
		// must already be sorted for the middle element to be the median.
		int actualArrayLength = array.length - low - (array.length - 1 - high);
		float median = 0;
        if (actualArrayLength >= 2) {
        	if ((actualArrayLength & 1) == 0) {
        		// For an even count, this picks the lower of the two middle indices. For example,
        		// low=2 and high=5 give count 4 and middleIndex 3, so array[3] and array[4] are
        		// averaged.
        		int middleIndex = low + (actualArrayLength - 1) / 2;
        		median = (array[middleIndex] + array[middleIndex + 1]) / 2f;
        	} else {
        		median = array[low + (actualArrayLength - 1) / 2];
        	}
        } else if (actualArrayLength == 2) {
            median = (array[low] + array[1 + low]) / 2f;
        } else if (actualArrayLength == 1) {
            median = array[low];
        }
        return median;
	}
	/**
	 * Same selection as the overload above, with the count written directly as high - low + 1.
	 * maxIndex is not read, and an empty range returns 0.
	 */
	public static float medianRange(final float[] array, final int low, final int high, final int maxIndex) {
        float median = 0;

        if (high - low + 1 >= 2) {
        	if ((high - low + 1 & 1) == 0) {
        		int middleIndex = low + (high - low + 1 - 1) / 2;
        		median = (array[middleIndex] + array[middleIndex + 1]) / 2f;
        	} else {
        		median = array[low + (high - low + 1 - 1) / 2];
        	}
        } else if (high - low + 1 == 2) {
            median = (array[low] + array[1 + low]) / 2f;
        } else if (high - low + 1 == 1) {
            median = array[low];
        }
        return median;
	}

	public static double median(final double[] array, final boolean bias) {
		if (bias) {
			// With bias set, a clone is sorted so the caller's array keeps its order. Without it,
			// the caller's array is sorted in place below.
			double[] workArray = array.clone();
			Arrays.sort(workArray);
			double median = 0;
			final int length = workArray.length;
	        if (length >= 2){
	            // For an even length n, (n-1)/2 is the lower middle index. For example, n=4 gives
	            // indices 1 and 2; for odd n=5 it gives index 2 directly.
	            median = ((length & 1) == 0) ? (workArray[(length - 1)/2] + workArray[((length - 1)/2) + 1])/2f : workArray[(length - 1)/2];
	        } else if (length == 2) {
	            median = (workArray[0] + workArray[1])/2f;
	        } else if (length == 1) {
	            median = workArray[0];
	        }
	        workArray = null;
	        return median;
		}
		Arrays.sort(array);
		double median = 0;
        final int length = array.length;
        if (length >= 2){
            median = ((length & 1) == 0) ? (array[(length - 1)/2] + array[((length - 1)/2) + 1])/2f : array[(length - 1)/2];
        } else if (length == 2) {
            median = (array[0] + array[1])/2f;
        } else if (length == 1) {
            median = array[0];
        }
        return median;
	}

	/**
	 * Does not sort; it reads the middle of the array as given, so callers must pass values
	 * already in ascending order. An empty array returns 0.
	 */
	public static double median(final double[] array) {
		double median = 0;
		final int length = array.length;
        if (length >= 2){
            median = ((length & 1) == 0) ? (array[(length - 1)/2] + array[((length - 1)/2) + 1])/2f : array[(length - 1)/2];
        } else if (length == 2) {
            median = (array[0] + array[1])/2f;
        } else if (length == 1) {
            median = array[0];
        }
        return median;
	}

	public static double trimmedMedian(final double[] values) {
		final double median = median(values);
		// Keeps only the values between the median and the maximum, then takes the median of
		// those. If the filter returns null, the first median is returned unchanged.
		double[] trimmedList = SigmaClipper.filterDoublesInRange(values, median, max(values));
		if (trimmedList == null) {
			return median;
		}
		double median2 = median(trimmedList);
		trimmedList = null;
		return median2;
	}

	/**
	 * Walks the rows low..high in stored order, so they must already be ordered by value. Weights
	 * are rounded to whole numbers before they are summed and compared.
	 */
	public static float weightedPercentile(final float[][] sampleAndWeight, final double percentile, final int low, final int high) {
		long sumWeight = 0;
		for (int i=low; i<=high; i++) {
			sumWeight += Math.round(sampleAndWeight[i][1]);
		}
		if (sumWeight > 0) {
			// The target is truncated to a whole weight. For example, percentile 0.5 over a total
			// weight of 5 gives 2.
			final long percentileWeight = (long)(percentile * sumWeight);
			float medianValue = 0;
			{
				long tracker = 0;
				for (int i=low; i<=high; i++) {
					tracker += Math.round(sampleAndWeight[i][1]);
					// An exact hit means the target falls between this sample and the next sample
					// that carries weight, so those two values are averaged. Values 10,20,30,40
					// with weight 1 each and percentile 0.5 reach tracker 2 at value 20, and the
					// method returns 25.
					if (tracker == percentileWeight) {
						// Look ahead to next non-zero weight value
						for (int j=i + 1; j<=high; j++) {
							if (sampleAndWeight[j][1] != 0) {
								medianValue = (sampleAndWeight[i][0] + sampleAndWeight[j][0]) / 2f;
								return medianValue;
							}
						}
					}
					// The first sample whose cumulative weight passes the target is the percentile
					// value.
					if (tracker > percentileWeight) {
						medianValue = sampleAndWeight[i][0];
						break;
					}
				}
			}
			return medianValue;
		}
		return 0;
	}

	public static float median(final float[] array, final boolean bias, final boolean parallel) {
		if (bias) {
			// MatrixOps.copy supplies the work array so the caller's array is not reordered. With
			// `parallel`, Arrays.parallelSort may split the sort across the common fork/join pool.
			float[] workArray = MatrixOps.copy(array);
			if (parallel) {
				Arrays.parallelSort(workArray);
			} else {
				Arrays.sort(workArray);
			}
			float median = 0;
			final int length = workArray.length;
	        if (length > 2){
	            median = ((length & 1) == 0) ? (workArray[(length - 1)/2] + workArray[((length - 1)/2) + 1])/2f : workArray[(length - 1)/2];
	        } else if (length == 2) {
	            median = (workArray[0] + workArray[1])/2f;
	        } else if (length == 1) {
	            median = workArray[0];
	        }
	        workArray = null;
	        return median;
		}
		// Without bias, the caller's array itself is reordered.
		if (parallel) {
			Arrays.parallelSort(array);
		} else {
			Arrays.sort(array);
		}
		float median = 0;
        final int length = array.length;
        if (length >= 2){
            median = ((length & 1) == 0) ? (array[(length - 1)/2] + array[((length - 1)/2) + 1])/2f : array[(length - 1)/2];
        } else if (length == 2) {
            median = (array[0] + array[1])/2f;
        } else if (length == 1) {
            median = array[0];
        }
        return median;
	}

	public static float median(final float[] array, final boolean bias) {
		if (bias) {
			float[] workArray = MatrixOps.copy(array);
			Arrays.sort(workArray);
			float median = 0;
			final int length = workArray.length;
	        if (length > 2){
	            median = ((length & 1) == 0) ? (workArray[(length - 1)/2] + workArray[((length - 1)/2) + 1])/2f : workArray[(length - 1)/2];
	        } else if (length == 2) {
	            median = (workArray[0] + workArray[1])/2f;
	        } else if (length == 1) {
	            median = workArray[0];
	        }
	        workArray = null;
	        return median;
		}
		Arrays.sort(array);
		float median = 0;
        final int length = array.length;
        if (length >= 2){
            median = ((length & 1) == 0) ? (array[(length - 1)/2] + array[((length - 1)/2) + 1])/2f : array[(length - 1)/2];
        } else if (length == 2) {
            median = (array[0] + array[1])/2f;
        } else if (length == 1) {
            median = array[0];
        }
        return median;
	}

	///
	/// @warning Weights must be rounded to nearest long!
	///
	public static float weightedMedian(final float[][] sampleAndWeight, final boolean bias, final boolean parallel) {
		if (bias) {
			// With bias, a deep copy is sorted, so neither the caller's outer array nor its rows
			// change order. Otherwise the caller's rows are sorted in place by value.
			float[][] workArray = MatrixOps.deepCopy(sampleAndWeight);
			if (parallel) {
				Arrays.parallelSort(workArray, (float[] t, float[] u) -> Float.compare(t[0], u[0]));
			} else {
				Arrays.sort(workArray, (float[] t, float[] u) -> Float.compare(t[0], u[0]));
			}
			long sumWeight = 0;
			for (int i=0;i<workArray.length;i++) {
				sumWeight += Math.round(workArray[i][1]);
			}
			if (sumWeight > 0) {
				// Half the rounded total weight, truncated. For example, weights 1,2,1 over values
				// 1,2,3 give a total of 4 and a target of 2. The tracker goes 1, then 3, so the
				// value 2 is returned.
				final long weightMedian = sumWeight / 2;
				float medianValue = 0;
				{
					long tracker = 0;
					for (int i=0;i<workArray.length;i++) {
						tracker += Math.round(workArray[i][1]);
						// Landing exactly on half the weight averages this value with the next
						// value that has non-zero weight. Values 5 and 9 with weight 1 each give
						// tracker 1 == 1 and return 7.
						if (tracker == weightMedian) {
							// Look ahead to next non-zero weight value
							for (int j=i + 1;j<workArray.length;j++) {
								if (workArray[j][1] != 0) {
									medianValue = (workArray[i][0] + workArray[j][0]) / 2f;
									workArray = null;
									return medianValue;
								}
							}
						}
						if (tracker > weightMedian) {
							medianValue = workArray[i][0];
							break;
						}
					}
				}
				workArray = null;
				return medianValue;
			}
			workArray = null;
			return 0;
		}
		// The caller's array is reordered here, which the callers of the non-bias path must
		// accept.
		if (parallel) {
			Arrays.parallelSort(sampleAndWeight, (float[] t, float[] u) -> Float.compare(t[0], u[0]));
		} else {
			Arrays.sort(sampleAndWeight, (float[] t, float[] u) -> Float.compare(t[0], u[0]));
		}
		long sumWeight = 0;
		for (int i=0;i<sampleAndWeight.length;i++) {
			sumWeight += Math.round(sampleAndWeight[i][1]);
		}
		if (sumWeight > 0) {
			final long weightMedian = sumWeight / 2;
			float medianValue = 0;
			{
				long tracker = 0;
				for (int i=0;i<sampleAndWeight.length;i++) {
					tracker += Math.round(sampleAndWeight[i][1]);
					if (tracker == weightMedian) {
						// Look ahead to next non-zero weight value
						for (int j=i + 1;j<sampleAndWeight.length;j++) {
							if (sampleAndWeight[j][1] != 0) {
								medianValue = (sampleAndWeight[i][0] + sampleAndWeight[j][0]) / 2f;
								return medianValue;
							}
						}
					}
					if (tracker > weightMedian) {
						medianValue = sampleAndWeight[i][0];
						break;
					}
				}
			}
			return medianValue;
		}
		return 0;
	}

	/**
	 * Only the first arrayLength rows count toward the total weight. Unlike the overload above,
	 * weights are summed as floats without rounding, so an exact match with half the total needs
	 * equal float sums.
	 */
	public static float weightedMedian(final float[][] sampleAndWeight, final int arrayLength) {
		// FloatPairSorter.sortPairs must order the pairs by value before the cumulative walk,
		// since the walk assumes ascending values.
		FloatPairSorter.sortPairs(sampleAndWeight, arrayLength);
		float sumWeight = 0;
		for (int i=0;i<arrayLength;i++) {
			sumWeight += sampleAndWeight[i][1];
		}
		if (sumWeight > 0) {
			final float weightMedian = sumWeight / 2;
			float medianValue = 0;
			{
				float tracker = 0;
				for (int i=0;i<sampleAndWeight.length;i++) {
					float weight = sampleAndWeight[i][1];
					tracker += weight;
					if (tracker == weightMedian) {
						// Look ahead to next non-zero weight value
						for (int j=i + 1;j<arrayLength;j++) {
							if (sampleAndWeight[j][1] != 0) {
								medianValue = (sampleAndWeight[i][0] + sampleAndWeight[j][0]) / 2f;
								return medianValue;
							}
						}
					}
					if (tracker > weightMedian) {
						medianValue = sampleAndWeight[i][0];
						break;
					}
				}
			}
			return medianValue;
		}
		return 0;
	}

	public static double rootMeanSquareDeviation(final double[] array, final double mean, final boolean bias) {
		// Fewer than four elements returns Double.MAX_VALUE as a sentinel rather than a deviation.
		if (array.length < 4) {
			return Double.MAX_VALUE;
		}
		// bias divides by N, otherwise by N-1. Each NaN difference then removes one from the
		// divisor; for example, five values with one NaN and bias false divide by 3.
		int actualLength = bias ? array.length : array.length - 1;
		double sum = 0;
		for (int i=0; i<array.length; i++) {
			double diff = array[i] - mean;
			if (!Double.isNaN(diff)) {
				sum += diff * diff;
			} else {
				actualLength--;
			}
		}
		// If NaNs reduce the divisor to zero or below, the sentinel is returned instead of
		// dividing.
		return actualLength > 0 ? Math.sqrt(sum / actualLength) : Double.MAX_VALUE;
	}

	public static float rootMeanSquareDeviation(final float[] array, final float mean, final boolean bias) {
		// Same rule as the double version: under four elements gives Float.MAX_VALUE, and NaN
		// differences shrink the divisor.
		if (array.length < 4) {
			return Float.MAX_VALUE;
		}
		int actualLength = bias ? array.length : array.length - 1;
		float sum = 0;
		for (int i=0; i<array.length; i++) {
			float diff = array[i] - mean;
			if (!Float.isNaN(diff)) {
				sum += diff * diff;
			} else {
				actualLength--;
			}
		}
		return actualLength > 0 ? (float)Math.sqrt(sum / actualLength) : Float.MAX_VALUE;
	}

	public static float rootMeanSquareDeviationRange(final float[] array, final float mean, final boolean bias, final int low, final int high) {
		// array.length cancels out, so actualLength is high - low + 1. Ranges shorter than four
		// return 0. NaNs are not skipped here.
		final int actualLength = array.length - low - (array.length - 1 - high);
		if (actualLength < 4) {
			return 0;
		}
		float sum = 0;
		for (int i=low;i<=high;i++) {
			float diff = array[i] - mean;
			sum += diff * diff;
		}
		return bias ? (float)Math.sqrt(sum / actualLength) : (float)Math.sqrt(sum / (actualLength - 1));
	}

	/**
	 * Needs at least two elements in low..high and always divides by the element count N.
	 * arrayLength is not read.
	 */
	public static float rootMeanSquareDeviationRange(final float[] array, final float mean, final int low, final int high, final int arrayLength) {
		final int actualLength = high - low + 1;
		if (actualLength < 2) {
			return 0;
		}
		float sum = 0;
		for (int i=low;i<=high;i++) {
			float diff = array[i] - mean;
			sum += diff * diff;
		}
		return (float)Math.sqrt(sum / actualLength);
	}

	/**
	 * Only values strictly below meanOrMedian contribute, and the divisor counts just those
	 * values, minus one unless bias is set. For example, {1,2,3,4,5} around 3 with bias false sums
	 * 4+1=5 over 1 and returns sqrt(5).
	 */
	public static double lowerSemiDeviation(final double[] array, final double meanOrMedian, final boolean bias) {
		double stdDev = 0;
		if (array.length > 1) {
			int actualLength = 0;
			double sum = 0;
			for (int i=0; i<array.length; i++) {
				if (array[i] < meanOrMedian) {
					double diff = array[i] - meanOrMedian;
					if (!Double.isNaN(diff)) {
						sum += diff * diff;
						actualLength++;
					}
				}
			}
			actualLength = bias ? actualLength : actualLength - 1;
			if (actualLength > 0) {
				stdDev = Math.sqrt(sum / actualLength);
			}
		}
		return stdDev;
	}

	/**
	 * Mirror of lowerSemiDeviation over values strictly above meanOrMedian. Values equal to the
	 * centre are ignored by both sides.
	 */
	public static double upperSemiDeviation(final double[] array, final double meanOrMedian, final boolean bias) {
		double stdDev = 0;
		if (array.length > 1) {
			int actualLength = 0;
			double sum = 0;
			for (int i=0; i<array.length; i++) {
				if (array[i] > meanOrMedian) {
					double diff = array[i] - meanOrMedian;
					if (!Double.isNaN(diff)) {
						sum += diff * diff;
						actualLength++;
					}
				}
			}
			actualLength = bias ? actualLength : actualLength - 1;
			if (actualLength > 0) {
				stdDev = Math.sqrt(sum / actualLength);
			}
		}
		return stdDev;
	}

	/**
	 * Float counterpart of the double lowerSemiDeviation, with the same counting and bias rule and
	 * the sum kept in float.
	 */
	public static float lowerSemiDeviation(final float[] array, final float meanOrMedian, final boolean bias) {
		float stdDev = 0;
		if (array.length > 1) {
			int actualLength = 0;
			float sum = 0;
			for (int i=0; i<array.length; i++) {
				if (array[i] < meanOrMedian) {
					float diff = array[i] - meanOrMedian;
					if (!Float.isNaN(diff)) {
						sum += diff * diff;
						actualLength++;
					}
				}
			}
			actualLength = bias ? actualLength : actualLength - 1;
			if (actualLength > 0) {
				stdDev = (float)Math.sqrt(sum / actualLength);
			}
		}
		return stdDev;
	}

	/**
	 * Float counterpart of the double upperSemiDeviation.
	 */
	public static float upperSemiDeviation(final float[] array, final float meanOrMedian, final boolean bias) {
		float stdDev = 0;
		if (array.length > 1) {
			int actualLength = 0;
			float sum = 0;
			for (int i=0; i<array.length; i++) {
				if (array[i] > meanOrMedian) {
					float diff = array[i] - meanOrMedian;
					if (!Float.isNaN(diff)) {
						sum += diff * diff;
						actualLength++;
					}
				}
			}
			actualLength = bias ? actualLength : actualLength - 1;
			if (actualLength > 0) {
				stdDev = (float)Math.sqrt(sum / actualLength);
			}
		}
		return stdDev;
	}

	///
	/// Assumes bias (uses N instead of N-1)
	///
	public static float weightedStdDeviation(final float[][] sampleAndWeight, final float weightedMean, final int low, final int high, final int arrayLength) {
		// Rows with zero weight are skipped and do not count toward the two-sample minimum. The
		// result is sqrt(sum(w*d^2)/sum(w)). arrayLength is not read.
		int count = high - low + 1;
		if (count < 2) {
			return 0;
		}
		float sumWeight = 0;
		int actualLength = 0;
		for (int i=low;i<=high;i++) {
			float weight = sampleAndWeight[i][1];
			if (weight != 0) {
				sumWeight += weight;
				actualLength++;
			}
		}
		if (actualLength < 2) {
			return 0;
		}
		float sum = 0;
		for (int i=low;i<=high;i++) {
			float weight = sampleAndWeight[i][1];
			if (weight != 0) {
				float diff = sampleAndWeight[i][0] - weightedMean;
				sum += weight * diff * diff;
			}
		}
		return (float)Math.sqrt(sum / sumWeight);
	}

	/**
	 * Writes |x - median| into MADArray at the same indices low..high, so MADArray must be at
	 * least as long as the range end. FloatMedian.median then takes the median of that range, and
	 * the result is scaled by 1.4826.
	 */
	public static float medianAbsoluteDeviationRange(final float[] array, final float medianValue, final int low, final int high, final float[] MADArray) {
		if (array.length == 0) {
			return 0;
		}
		for (int i=low;i<=high;i++) {
			MADArray[i] = Math.abs(array[i] - medianValue);
		}
		float mad = madToSigmaFloat * FloatMedian.median(MADArray, low, high);
		return mad;
	}

	/**
	 * Uses only values strictly above medianValue, so this measures the upper side. At least two
	 * such values are needed, otherwise the result is 0.
	 */
	public static float medianAbsoluteDeviation(final float[] array, final float medianValue) {
		if (array.length == 0) {
			return 0;
		}
		int actualLength = 0;
		for (int i=0; i<array.length; i++) {
			if (array[i] > medianValue) {
				actualLength++;
			}
		}
		if (actualLength > 1) {
			float[] MADArray = new float[actualLength];
			int index = 0;
			for (int i=0; i<array.length; i++) {
				if (array[i] > medianValue) {
					MADArray[index++] = array[i] - medianValue;
				}
			}
			// The bias=false median sorts MADArray in place, which is fine because the array is
			// local.
			float mad = madToSigmaFloat * Statistics.median(MADArray, false);
			MADArray = null;
			return mad;
		}
		return 0;
	}

	/**
	 * Uses values greater than or equal to medianValue, so the median itself contributes zero
	 * deviations. At least two such values are needed.
	 */
	public static double upperMedianAbsoluteDeviation(final double[] array, final double medianValue) {
		if (array.length == 0) {
			return 0;
		}
		int actualLength = 0;
		for (int i=0; i<array.length; i++) {
			if (array[i] >= medianValue) {
				actualLength++;
			}
		}
		if (actualLength > 1) {
			double[] MADArray = new double[actualLength];
			int index = 0;
			for (int i=0; i<array.length; i++) {
				if (array[i] >= medianValue) {
					MADArray[index++] = array[i] - medianValue;
				}
			}
			double mad = madToSigmaFloat * DoubleMedian.median(MADArray, 0, MADArray.length-1);
			MADArray = null;
			return mad;
		}
		return 0;
	}

	/**
	 * Mirror of upperMedianAbsoluteDeviation over values at or below medianValue, with deviations
	 * taken as medianValue - x so they stay non-negative.
	 */
	public static double lowerMedianAbsoluteDeviation(final double[] array, final double medianValue) {
		if (array.length == 0) {
			return 0;
		}
		int actualLength = 0;
		for (int i=0; i<array.length; i++) {
			if (array[i] <= medianValue) {
				actualLength++;
			}
		}
		if (actualLength > 1) {
			double[] MADArray = new double[actualLength];
			int index = 0;
			for (int i=0; i<array.length; i++) {
				if (array[i] <= medianValue) {
					MADArray[index++] = medianValue - array[i];
				}
			}
			double mad = madToSigmaFloat * DoubleMedian.median(MADArray, 0, MADArray.length-1);
			MADArray = null;
			return mad;
		}
		return 0;
	}

	///
	/// Assumes bias (uses N instead of N-1)
	///
	public static float weightedMedianAbsoluteDeviation(final float[][] sampleAndWeight, final float medianValue, final float[][] MADArray, final int low, final int high, final int arrayLength) {
		// MADArray must have at least arrayLength rows of two floats. It is rewritten over all of
		// them, not just low..high.
		if (arrayLength == 0) {
			return 0;
		}
		for (int i=0;i<arrayLength;i++) {
			// Rows outside low..high get weight 0, so they add nothing to the total weight that
			// weightedMedian halves.
			if (i < low) {
				MADArray[i][0] = 0;
				MADArray[i][1] = 0;
			} else if (i > high) {
				MADArray[i][0] = Float.NaN;
				MADArray[i][1] = 0;
			} else {
				final float value = sampleAndWeight[i][0];
				MADArray[i][0] = Math.abs(value - medianValue);
				MADArray[i][1] = sampleAndWeight[i][1];
			}
		}
		// The weighted median of the absolute deviations, scaled to a sigma estimate.
		// weightedMedian(float[][], int) sorts MADArray, so its row order changes.
		float mad = madToSigmaFloat * weightedMedian(MADArray, arrayLength);
		return mad;
	}

	/**
	 * Classic MAD over every element, using the double factor madToSigma. A new array holds the
	 * deviations, so the input is left untouched.
	 */
	public static double medianAbsoluteDeviationAround(final double[] array, final double medianValue) {
		if (array.length == 0) {
			return 0;
		}
		final double[] MADArray = new double[array.length];
		for (int i=0; i<array.length; i++) {
			MADArray[i] = Math.abs(array[i] - medianValue);
		}
		double mad = madToSigma * DoubleMedian.median(MADArray, 0, MADArray.length-1);
		return mad;
	}

	public static double max(final double[] array) {
		// Starting at negative infinity means an empty array returns Double.NEGATIVE_INFINITY.
		double maxValue = Double.NEGATIVE_INFINITY;
		for (final double value : array) {
			if (value > maxValue) {
				maxValue = value;
			}
		}
		return maxValue;
	}

	public static float max(final float[] array) {
		float maxValue = 0;
		for (final float value : array) {
			if (value > maxValue) {
				maxValue = value;
			}
		}
		return maxValue;
	}

	public static double min(final double[] array) {
		// An empty array returns Double.MAX_VALUE.
		double minValue = Double.MAX_VALUE;
		for (final double value : array) {
			if (value < minValue) {
				minValue = value;
			}
		}
		return minValue;
	}

	/**
	 * Slot 1 must hold a BufferedImage. Slot 23 holds the cached result as a boxed Double, and it
	 * is filled on the first call so later calls skip the scan.
	 */
	public static double maxPixelValue(final Object[] userVariables) {
		// The result is cached in slot 23 of the user variables
		if (userVariables[23] != null) {
			return (double)userVariables[23];
		}
		final int dataType = ((BufferedImage)userVariables[1]).getRaster().getDataBuffer().getDataType();
		final int numBands = ((BufferedImage)userVariables[1]).getRaster().getNumBands();
		final int width = ((BufferedImage)userVariables[1]).getRaster().getSampleModel().getWidth();
		final int height = ((BufferedImage)userVariables[1]).getRaster().getSampleModel().getHeight();
		double maxValue = 0;
		// Integer types report their full-scale level rather than the actual data maximum: 255 for
		// bytes, 65535 for signed or unsigned shorts, and 4294967295 for ints.
		if (dataType == DataBuffer.TYPE_BYTE) {
			maxValue = BYTE_LEVEL;
		} else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) {
			maxValue = SHORT_LEVEL;
		} else if (dataType == DataBuffer.TYPE_INT) {
			maxValue = INT_LEVEL;
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			// Float and double buffers are scanned across all banks' raw data. Because the scan
			// starts from 0, the result is never negative.
			for (float value : ((DataBufferFloat)((BufferedImage)userVariables[1]).getRaster().getDataBuffer()).getData()) {
				if (value > maxValue) {
					maxValue = value;
				}
			}
		} else if (dataType == DataBuffer.TYPE_DOUBLE) {
			for (double value : ((DataBufferDouble)((BufferedImage)userVariables[1]).getRaster().getDataBuffer()).getData()) {
				if (value > maxValue) {
					maxValue = value;
				}
			}
		} else {
			// Any other data type is read sample by sample through the raster, across every band.
			final WritableRaster raster = ((BufferedImage)userVariables[1]).getRaster();
			for (int b=0; b<numBands; b++) {
				for (int y=0; y<height; y++) {
					for (int x=0; x<width; x++) {
						final double value = raster.getSampleDouble(x, y, b);
						if (value > maxValue) {
							maxValue = value;
						}
					}
				}
			}
		}
		userVariables[23] = maxValue;
		return maxValue;
	}

	/**
	 * Splits the image interior into 16x16 tiles and returns the largest tile median. The border
	 * is the larger of width/16 and 64, so a width of 2048 skips 128 pixels on each side.
	 */
	public static double maxBlockStdDeviation(final double[] gray, final int width, final int height) {
		int ypos = 0;
		final int border = Math.max(width / 16,  64);
		final int artifactSize = 16;
		double maxMedian = 0;
		double[] pix = new double[artifactSize * artifactSize];
		int attempts = 0;
		for (int y=border;y<height-border;y+=artifactSize) {
			ypos = y * width;
			// A tile must end before the last row and column, so partial tiles at the edge are
			// never read.
			if (y+artifactSize > height-1) {
				break;
			}
			for (int x=border;x<width-border;x+=artifactSize) {
				if (x+artifactSize > width-1) {
					break;
				}
				int pixOffset = ypos + x;
				for (int l=0;l<artifactSize;l++) {
					// Copies one 16-pixel row of the tile per step into the flat 256-element
					// buffer, with row l placed at offset l*16.
					System.arraycopy(gray, pixOffset + l*width, pix, l*artifactSize, artifactSize);
				}
				double med = DoubleMedian.median(pix, 0, pix.length-1);
			    if (med > maxMedian) {
			      maxMedian = med;
				}
			}
		}
		pix = null;
		return maxMedian;
	}

}
