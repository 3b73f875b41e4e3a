package hk.edu.garderio.aic.cpr;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;

/*
 * Get the depth and freq, no outputting to the file
 */
class DepthFreqCalculation2 {
	/**
	 * Both lists are held by reference, so the caller can keep appending samples between calls.
	 * Earlier entries must not change, because integration resumes at previousLoopTo.
	 */
	private ArrayList<Float> zVerticalArray;
	private ArrayList<Long> timeArray;
	private double acceptDepth; //the depth should be greater than acceptDepth, if less than acceptDepth, then the depth will be treat as 0, invalid
	private double adjustedGravity;
	private final double DISTANCE_BOUND = 10.0;
	/**
	 * In milliseconds. A cycle still in progress this long after startIndex is discarded.
	 */
	private final double TIME_BOUND = 1000.0; 
	// Error amplification
	private final double ERROR_DISTANCE2 = 1.1;
    /**
     * Deviation distances in [4.2, 5.0] are multiplied by ERROR_DISTANCE2, so 4.5 becomes 4.95.
     * The upper end gives 5.5, which is still under DISTANCE_BOUND.
     */
    private final double ACCEPT_ERROR_LOWER = 4.2;
    private final double ACCEPT_ERROR_UPPER = 5.0;
    
	/**
	 * The three flags are set in the order down, up, second down, and every reset clears all three
	 * together.
	 */
	private boolean isDown = false; // True if the downgoing is detected
	private boolean isUp = false; // True if the upgoing is detected
	private boolean isSecondDown = false; // True if the downgoing in second cycle is detected
	// Save the corresponding depth and index
	private LinkedList<Double> depthStack = new LinkedList<Double>();
	private LinkedList<Integer> indexStack = new LinkedList<Integer>();
	/**
	 * -1 means no sample has been processed yet. After that it is the tempVelocity index where the
	 * current cycle begins, with its value set to 0.
	 */
	private int startIndex = -1;
	private int previousLoopTo = -1;
	private int arraySize = -1;
	private ArrayList<Double> tempVelocity = new ArrayList<Double>();
	private ArrayList<Integer> tempDepthIndex = new ArrayList<Integer>();
	// Output
	private String finalAvgDepth, finalAvgFreq, finalCount;
	private ArrayList<Double> finalVelocity; // Output
	private ArrayList<Double> finalDepth; // Output

	//Parameters that can be adjusted according to actual performance
	int pointForCheckIsDown = 8;
	int acceptToDown = 3;
	double pointIntervalIsDown = 0.025;
	double acceptToDownSudden = 0.12;
	int turningPointDownToUp = -1;

	int pointForCheckIsUp = 6;
	int acceptToUp = 2;
	double pointIntervalIsUp = 0.04;
	double acceptToUpSudden = 0.12;


	int pointForCheckIsSecondDown = 4;
	int acceptToSecondDown = 3;
	double pointIntervalIsSecondDown = 0.02;
	double acceptToSecondDownSudden = 0.12;
	int turningPointUpToDown = -1;

	int skipPointInLast = 1; //how many points can be between UpToDown and the second cycle
	int pointForCheckIsLast = 9;
	int acceptToLast = 3;
	double pointIntervalIsLast = 0.08; //the changing velocity between two points in the range that can be counted
	int smoothAcceptAdjacentForLast = 2; //2: at least 3 points consequently fall into the 'pointIntervalIsLast'

	int checkPointInReset = 12; //how many points will be checked inside 'reset'
	int acceptToReset = 10;
	int resetPoint = 8; //how many points will be accepted to reset the variables to prepare next cycle
	double pointIntervalInReset = 0.04;
	
	int totalDepthCount = 0; //counter for counting total cycles deteced
	double depthAccumulate = 0;

	public DepthFreqCalculation2(ArrayList<Float> zVerticalArray, ArrayList<Long> timeArray, double acceptDepth, double adjustedGravity, int mode) {
		this.zVerticalArray = zVerticalArray;
		this.timeArray = timeArray;
		this.acceptDepth = acceptDepth;
		this.adjustedGravity = adjustedGravity;
		System.out.println("DEPTH COUNT IN MODE......." + mode);
		
		finalVelocity = new ArrayList<Double>();
		finalDepth = new ArrayList<Double>();
	}

	//covers yStartPointer+1 to yEndPointer, i.e. if from 1 to 5, then only numbers from 2-5 will be calculated and summed up
	public double calculateDepth(ArrayList<Double> velocityArray, int yStartPointer, int yEndPointer) {
		// The range is yStartPointer+1..yEndPointer. An empty range leaves the sums at 0, so the
		// method returns 0.
		double zDisplacement = 0.0, zDisplacement2 = 0.0, speedSum = 0.0, distanceFinal = 0.0, velocityAverage = 0.0;
		for(int i=yStartPointer+1; i<=yEndPointer; i++) {
			speedSum += velocityArray.get(i);
		}
		velocityAverage = speedSum/(yEndPointer-yStartPointer);

		for(int i=yStartPointer+1; i<=yEndPointer; i++) {
			zDisplacement += Math.abs((velocityArray.get(i)*(timeArray.get(i) - timeArray.get(i-1)))/(double)1000);	//result in meter
			//calculating distance by the deviation around freq 50Hz without full cycle.
			zDisplacement2 += Math.abs((velocityArray.get(i)-velocityAverage)*(double)(timeArray.get(i)-timeArray.get(i-1))/1000.0);
		}
		// Only distanceFinal2 is returned; distanceFinal is only logged.
		distanceFinal = zDisplacement*50.0;
		double distanceFinal2 = zDisplacement2*50.0;
		if(distanceFinal2>=ACCEPT_ERROR_LOWER&&distanceFinal2<=ACCEPT_ERROR_UPPER)
			distanceFinal2 *= ERROR_DISTANCE2;
		Log.i("Depth2", "Calculate By Full Cycle: "+distanceFinal+", 2: "+distanceFinal2);

		// The list passed in is modified here, so the caller's velocities are changed as a side
		// effect.
		if(distanceFinal2<=0||distanceFinal2>=DISTANCE_BOUND) {
			for(int i=yStartPointer+1; i<=yEndPointer; i++) //Put all outboud velocity to 0 to avoid confusion of recalculation
				velocityArray.set(i, 0.0);
			Log.i("OUT_DISTANCE", "OUT OF DISTANCE BOUND WHEN CALCULATING");
			return 0;
		}

		return distanceFinal2;
	}

	/*
		@arraySize is the number of elements
	*/
	public void calculateFreqAndDepth(int arraySize) {	
		// State carries over between calls. arraySize must not decrease between calls and must not
		// exceed the size of either input list.
		this.arraySize = arraySize;
		// A run stopped before its first sample has nothing to average.
		if(arraySize == 0) { finalAvgDepth = finalAvgFreq = Global.NOT_NUMBER; finalCount = "0"; return; }

		Log.i("loopTo", "Continue from "+ previousLoopTo+" to "+arraySize+", startIndex: "+startIndex);
		double velocityAccumulation = 0.0;

		if(startIndex == -1) {
			// The first sample is integrated over its own timestamp, so time 0 is taken as the
			// start.
			velocityAccumulation = (zVerticalArray.get(0)-adjustedGravity) * ((double)timeArray.get(0)/1000.0);
			tempVelocity.add(velocityAccumulation);
			startIndex = 0;
			previousLoopTo = 1; //start index starts from 1
		}
		
		for(int i=previousLoopTo; i<arraySize; i++) {
			// Before this add, tempVelocity holds exactly i entries, so get(i-1) is the previous
			// velocity and add lands at index i. Every removal below rewinds i to keep this true.
			// For example, acceleration 10.3, gravity 9.8 and 20 ms add 0.01.
			velocityAccumulation = tempVelocity.get(i-1) + (zVerticalArray.get(i)-adjustedGravity) * (timeArray.get(i)-timeArray.get(i-1))/1000.0;
			tempVelocity.add(velocityAccumulation);
			Log.i("looping", "******* loop i: "+i + ", velocityAccumulation: "+velocityAccumulation+", startIndex: "+startIndex+" *****");
			//Start to find the interval of the peak and trough
			if(!isDown) {
				// Waits until the frame from startIndex holds pointForCheckIsDown samples, which
				// means i >= startIndex+7 with the defaults.
				System.out.println("Stage: !isDown");
				//startIndex + pointForCheckIsDown - 1 is the end of the frame
				if(startIndex + pointForCheckIsDown - 1 > i) continue;
				turningPointDownToUp = startIndex;
				double totalDrop = 0.0;
				boolean downSudden = false;
				int numAcceptPoint = 0, skipLastIndex = -1;
				for(int p=startIndex+1; p<=i; p++) {
					//Finding the smallest compare to the first element in frame
					if(tempVelocity.get(turningPointDownToUp) > tempVelocity.get(p))
						turningPointDownToUp = p;
					// Steps dropping by at least pointIntervalIsDown are counted. The running drop
					// marks a sudden fall once it reaches acceptToDownSudden, for example three
					// drops of 0.04. skipLastIndex keeps the first point where that happened.
					if(tempVelocity.get(p-1) - tempVelocity.get(p) >= pointIntervalIsDown) {
						numAcceptPoint ++;
						totalDrop += tempVelocity.get(p-1) - tempVelocity.get(p);
						if(totalDrop >= acceptToDownSudden) {
							if(skipLastIndex == -1)
								skipLastIndex = p-1;
							downSudden = true;
						}
					} else {
						totalDrop += (tempVelocity.get(p-1)-tempVelocity.get(p));
						// Smaller drops still add to the total and rises subtract from it. The
						// total is clamped at 0, so a rise cancels earlier drops.
						if(totalDrop < 0) totalDrop = 0.0;
					}
				}
				//Do not fulfill the requirement
				if(!downSudden && numAcceptPoint < acceptToDown) {
					// No fall was found: the frame is rebased on its start value and slides one
					// sample forward.
					double yPointerValue = tempVelocity.get(startIndex);
					for(int p=startIndex+1;p<=i;p++)
						tempVelocity.set(p, tempVelocity.get(p)-yPointerValue);
					tempVelocity.set(startIndex, 0.0);
					startIndex += 1;
				} else {
					isDown = true;
					//j point to the end -> Set all value of the frame to 0
					if(turningPointDownToUp == startIndex) {
						// The minimum is the frame start itself, so there is no fall to track. The
						// frame is cleared and restarts at i.
						Log.i("RESET DownToUp", "from "+startIndex+" to "+i);
						for(int p=startIndex+1; p<=i; p++)
							tempVelocity.set(p, 0.0);
						startIndex = i; isDown = false; continue;
					}
					//Remove some useless points behind
					if(turningPointDownToUp != i) {
						// Samples after the minimum are dropped and i is rewound. The following
						// iterations re-integrate them from the minimum. A sudden fall that began
						// only after the minimum went with them.
						for(int pointer=i; pointer>turningPointDownToUp; pointer--) {
							tempVelocity.remove(pointer);
							Log.i("REMOVE", pointer+" has been removed");
						}
						i = turningPointDownToUp; //For the loop index initialization later
						if(turningPointDownToUp < skipLastIndex)
							downSudden = false;
					}
					Log.i("turningPointDownToUp: ", "" + turningPointDownToUp);

					//Move forward while the values keep rising, stop at the last rising point
					if(tempVelocity.get(startIndex+1) > 0) {
						// Skips an initial rise up to the last point before values turn down,
						// zeroing it. startIndex then advances past following points that stay
						// above that value.
						int moveToPointer = startIndex;
						for(int p=moveToPointer+1;p<=turningPointDownToUp;p++) {
							if(tempVelocity.get(p) <= tempVelocity.get(moveToPointer))
								break;
							moveToPointer = p;
						}

						// Set all value from the y Value that we moved to the smallest value in the frame, all value will be set starting from 0
						double yValue = tempVelocity.get(moveToPointer);
						for(int p=startIndex+1; p<moveToPointer; p++)
							tempVelocity.set(p, 0.0);
						tempVelocity.set(moveToPointer, 0.0);	
						// Set the following values to 0 and move startIndex while they stay larger than the value we moved to
						for(int p=moveToPointer+1;p<turningPointDownToUp;p++) {
							if(!(tempVelocity.get(p) - yValue > 0))
								break;
							tempVelocity.set(p, 0.0);
							startIndex = p;
						}
					}

					if(downSudden && turningPointDownToUp > skipLastIndex) {
						Log.i("Down Sudden", "startIndex:"+startIndex+", downSuddenIndex:"+skipLastIndex);
						// we have to move the last index to where the actual sudden occurs
						boolean hasFoundLastSuddenPointer = false;
						// Walks back from the sudden point to a step dropping by less than
						// pointIntervalIsDown. If none is found after startIndex, no skip is
						// applied.
						while(skipLastIndex > startIndex) {
							//Decrement the movetoPointer a value until it is a value smaller than pointIntervalIsDown
							if(tempVelocity.get(skipLastIndex-1) - tempVelocity.get(skipLastIndex)
									< pointIntervalIsDown) {
								hasFoundLastSuddenPointer = true;
								break;
							}
							skipLastIndex -= 1;
						}

						if(!hasFoundLastSuddenPointer)
							skipLastIndex = -1;
						if(skipLastIndex != -1) {
							//Skip to the end point of sudden drop, all the value from startIndex to skipLastIndex will be set to 0
							double baseValue = tempVelocity.get(skipLastIndex);
							// The cycle now starts at the end of that stretch, and the frame up to
							// the minimum is rebased on its value.
							for(int p=startIndex+1; p<=skipLastIndex; p++)
								tempVelocity.set(p, 0.0);
							startIndex = skipLastIndex;
							//After skipping, the value will be subtracted from the smallest value on the LastIndex
							for(int p=skipLastIndex+1; p<=turningPointDownToUp; p++)
								tempVelocity.set(p, tempVelocity.get(p)-baseValue);
						}
					}
				}
			}

			if(isDown && !isUp) {
				Log.i("Stage: !isUp", "turningPointDownToUp:"+turningPointDownToUp);
				if(turningPointDownToUp + pointForCheckIsUp - 1 > i) continue;
				double totalRise = 0.0;
				boolean upDetected = false;
				int numAcceptPoint = 0;
				// Only the last pointForCheckIsUp steps ending at i are examined. The minimum
				// moves to any lower value in this window.
				for(int j=i-pointForCheckIsUp+1;j<=i;j++) {	
					//Find the value from j-> i that meets the requirement of the rising
					if(tempVelocity.get(j)-tempVelocity.get(j-1) >= pointIntervalIsUp) {
						numAcceptPoint ++;
						totalRise += tempVelocity.get(j)-tempVelocity.get(j-1);
						if(totalRise >= acceptToUpSudden)
							upDetected = true;
					}
					//find the smallest between turningpointDownToUp and the j from isDown
					if(tempVelocity.get(turningPointDownToUp) > tempVelocity.get(j)) turningPointDownToUp = j;
				}
				if((upDetected) || (numAcceptPoint >= acceptToUp))
					isUp = true;
			}
			
			//If isDown and isUp and not second down -> second cycle detection
			if(isDown && isUp && !isSecondDown) {
				Log.i("Stage", "!isSecondDown, DownToUp: "+turningPointDownToUp);
				if(turningPointDownToUp + pointForCheckIsSecondDown > i) continue;
				// Starts one sample before the window and moves to the highest point followed by a
				// drop, which is the peak.
				turningPointUpToDown = i - pointForCheckIsSecondDown;
				double secondDownRecord = 0.0;
				boolean secondDownSudden = false;
				int numAcceptPoint = 0;
				for(int p=i-pointForCheckIsSecondDown+1;p<=i;p++) {
					//find the biggest value between 
					if((tempVelocity.get(p-1)>tempVelocity.get(p))
					   && (tempVelocity.get(turningPointUpToDown)<tempVelocity.get(p-1)))
						turningPointUpToDown = p-1;
					if(tempVelocity.get(p-1) - tempVelocity.get(p) >= pointIntervalIsSecondDown) {
						numAcceptPoint ++;
						secondDownRecord += tempVelocity.get(p-1) - tempVelocity.get(p);
						if(secondDownRecord >= acceptToSecondDownSudden)
							secondDownSudden = true;
					}
				}
				
				if(secondDownSudden || (numAcceptPoint >= acceptToSecondDown)) {
					Log.i("var", "downSudden: "+secondDownSudden+", numAcceptPoint: "+numAcceptPoint);
					isSecondDown = true;
				}
			}

			//Process the next cycle
			if(isSecondDown) { 
				Log.i("Stage", "isSecondDown, DownToUp:"+turningPointDownToUp+", UpToDown:"+turningPointUpToDown);
				// Waits for skipPointInLast + pointForCheckIsLast - 1 samples past the peak, 9
				// with the defaults.
				if(turningPointUpToDown + skipPointInLast + pointForCheckIsLast - 1 > i) continue;
				boolean isSecondCycle = false;
				ArrayList<Integer> smoothIndex = new ArrayList<Integer>();
				int p, numAccept = 0;
				// Steps within pointIntervalIsLast are flat; only those after peak +
				// skipPointInLast go into smoothIndex. A rise of at least pointIntervalIsUp means
				// a new cycle has begun and stops the scan.
				for(p=i-pointForCheckIsLast+1;p<=i;p++) {
					if(Math.abs(tempVelocity.get(p) - tempVelocity.get(p-1)) <= pointIntervalIsLast) {
						numAccept++;
						if(p > turningPointUpToDown + skipPointInLast) {
							smoothIndex.add(p);
							System.out.println(p+" add to smoothIndex");
						}
					}
					if(tempVelocity.get(p) - tempVelocity.get(p-1) >= pointIntervalIsUp) {
						Log.i("SECOND CYCLE", " --- determine as Second Cycle on index"+p+" --- ");
						isSecondCycle = true; break;
					}
				}

				if(isSecondCycle) { //Second Cycle Processing
					// Ends at the last falling sample before i-2. The boundary is set halfway from
					// the peak, so peak 20 and index 28 give 24.
					int maxValueIndex = turningPointUpToDown + 1;
					for(int j=maxValueIndex+1;j<i-2;j++) {
						//only 1 array element for comparison each time, find the smaller one, if set to smaller one which is maxValueIndex too, the loop will skip until j -> i 
						if(tempVelocity.get(j-1)>tempVelocity.get(j))
							maxValueIndex = j;
					}
					int middleIndex = (turningPointUpToDown+maxValueIndex)/2;
					System.out.println("middleIndex: "+middleIndex);
					tempVelocity.set(middleIndex, 0.0);
					depthStack.add(calculateDepth(tempVelocity, startIndex, middleIndex));
					indexStack.add(middleIndex);
					// Discards samples after the boundary and rewinds i, so they are re-integrated
					// from the zeroed boundary.
					for(int j=i;j>middleIndex;j--)
						tempVelocity.remove(j);
					//Find the middle point of the turningpoint and the j into the other cycle
					startIndex = middleIndex;
					isDown = false; isUp = false; isSecondDown = false;
					turningPointDownToUp = -1; turningPointUpToDown = -1;
					Log.i("SECOND CYCLE", "AFTER RESET i:"+middleIndex + ", startIndex:"+startIndex);
					i = middleIndex;
					continue;
				} else if(numAccept >= acceptToLast) { //Start processing the last cycle
					System.out.println("ACCEPT.....");
					//2: at least 3 points consequently fall into the 'pointIntervalIsLast'
					int resultIndex = -1, sumIndex = 0, numAcceptConsequetly = 0;
					boolean hasConsequetive = false;
					// Looks for smoothAcceptAdjacentForLast adjacent pairs, which is three
					// consecutive indices. resultIndex is the first index of that run, so
					// {30,31,33,34,35} gives 33.
					for(p=0;p<smoothIndex.size();p++) {
						sumIndex += smoothIndex.get(p);
						if(p>0) {
							if(smoothIndex.get(p)-smoothIndex.get(p-1) == 1) {
								if(resultIndex == -1)
									resultIndex = smoothIndex.get(p-1);
								numAcceptConsequetly++;
								if(numAcceptConsequetly >= smoothAcceptAdjacentForLast) {
									hasConsequetive = true; break;
								}
							} else {
								resultIndex = -1; numAcceptConsequetly = 0;
							}
						} else {
							resultIndex = -1; numAcceptConsequetly = 0;
						}
					}
					if(hasConsequetive) {
						// A run that starts right after the peak is shifted halfway toward i.
						if(turningPointUpToDown+1 == resultIndex)
							resultIndex += (i-turningPointUpToDown)/2;
					} else {
						// With the defaults only the first window sample can be left out, so
						// numAccept >= 3 leaves at least two entries. The division is therefore
						// never by zero; it truncates the mean.
						resultIndex = sumIndex/smoothIndex.size();
					}

					Log.i("SMOOTH", "sumIndex: "+sumIndex+", smoothIndex: "+resultIndex);
					tempVelocity.set(resultIndex, 0.0);
					depthStack.add(calculateDepth(tempVelocity, startIndex, resultIndex));
					indexStack.add(resultIndex);
					for(int pointer=i;pointer>resultIndex;pointer--)
						tempVelocity.remove(pointer);
					startIndex = resultIndex;
					isDown = false; isUp = false; isSecondDown = false;
					turningPointDownToUp = -1; turningPointUpToDown = -1;
					i = resultIndex;
				}
			}

			if(isDown) {
				// Time reset: the whole frame, including startIndex, is zeroed and detection
				// restarts at i.
				if((double)(timeArray.get(i)-timeArray.get(startIndex)) > TIME_BOUND) { //1000ms
					for(int j=startIndex; j<=i; j++)
						tempVelocity.set(j, 0.0);
					startIndex = i; isDown = false; isUp = false; isSecondDown = false;
					turningPointDownToUp = -1; turningPointUpToDown = -1;
					Log.i("RESET", "Reset due to time bound");
				} else {
					// Runs only when the window lies at or after startIndex. It counts the 11
					// steps ending at i whose change stays within pointIntervalInReset, and 10 of
					// them mark the cycle as flat.
					if(i-checkPointInReset+1 >= startIndex) {
						int checkResetAccept = 0, j;
						for(j=i;j>i-checkPointInReset+1;j--) {
							//Count going back from i how many adjacent changes stay within pointIntervalInReset
							if(Math.abs(tempVelocity.get(j)-tempVelocity.get(j-1)) <= pointIntervalInReset)
								checkResetAccept++;
						}
						
						//If the count reaches acceptToReset, then reset
						if(checkResetAccept >= acceptToReset) {
							for(j=startIndex+1;j<=i;j++) 
								tempVelocity.set(j, 0.0);
							startIndex = i;
							isDown = false; isUp = false; isSecondDown = false;
							turningPointDownToUp = -1; turningPointUpToDown = -1;
							Log.i("RESET", "Reset due to smooth");
						}
					}
				}
			}
		}

		// The next call resumes here, so samples below arraySize are never integrated again.
		previousLoopTo = arraySize;
		// This is the same list as tempVelocity, not a copy, so it keeps changing on later calls.
		finalVelocity = tempVelocity; //remaining velocityArray for the next data

		// Counts the boundaries found in this call; depths below acceptDepth are subtracted again
		// below.
		totalDepthCount = totalDepthCount + indexStack.size();
		//Depth and frequency
		int tempDepthIndex = -1, prevDepthIndex = -1; //the last one will be assumed as the same
		double tempDepthValue = -1;
		// pop takes the oldest entry, so boundaries are matched in ascending index order while
		// tempVelocity is scanned.
		if(indexStack.size()>0) {
			tempDepthIndex = indexStack.pop().intValue();
			tempDepthValue = depthStack.pop().doubleValue();
			prevDepthIndex = tempDepthIndex;
		}
		// Every call appends one entry per tempVelocity element: the depth at a boundary and 0
		// elsewhere.
		for(int i=0; i<tempVelocity.size(); i++) {
			//If i is the index of a detected cycle, then process it as a depth
			if(i==tempDepthIndex) {
				// Depths under acceptDepth are written as 0 and left out of the count.
				if(tempDepthValue >= acceptDepth) {
					finalDepth.add(tempDepthValue);
					depthAccumulate += tempDepthValue;
				} else {
					finalDepth.add(0.0);
					totalDepthCount--;
				}
				if(indexStack.size()>0) {
					tempDepthIndex = indexStack.pop().intValue();
					tempDepthValue = depthStack.pop().doubleValue();
					prevDepthIndex = tempDepthIndex; //use for calculating frequency
				} else {
					tempDepthIndex = -1;
				}
			} else finalDepth.add(0.0);
		}
		
		// Average over accepted cycles from all calls, rounded half-up to 2 decimals. For example,
		// 9.4 over 2 cycles gives 4.7.
		if(totalDepthCount == 0)
			finalAvgDepth = Global.NOT_NUMBER;
		else finalAvgDepth = "" + BigDecimal.valueOf(depthAccumulate/totalDepthCount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		
		// prevDepthIndex reflects only this call's boundaries, so a call that finds none gives
		// NOT_NUMBER for the frequency.
		if(prevDepthIndex == -1)
			finalAvgFreq = Global.NOT_NUMBER; 
		else {
			double elapsedTime = ((double)(timeArray.get(prevDepthIndex)));
			// Cycles per minute, treating the last boundary's timestamp as elapsed time. For
			// example, 10 cycles at 6000 ms give 10/6*60 = 100.
			finalAvgFreq = "" + BigDecimal.valueOf( ((double)(totalDepthCount)/(elapsedTime/1000.0))*60 ).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		
		finalCount = totalDepthCount + "";
	}

	public String getFinalAvgDepth() {
		return finalAvgDepth;
	}

	public String getFinalAvgFreq() {
		return finalAvgFreq;
	}

	public String getFinalCount() {
		return finalCount;
	}

	public ArrayList<Double> getFinalDepth() {
		return finalDepth;
	}

	public ArrayList<Double> getFinalVelocity() {
		return finalVelocity;
	}

}
