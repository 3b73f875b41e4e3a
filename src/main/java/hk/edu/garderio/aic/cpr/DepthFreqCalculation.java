/*
 * Integrates vertical acceleration samples, less a gravity offset, over millisecond timestamps
 * into a velocity series. It then walks that series through a down, up and down-again state
 * machine that cuts it into cycles, each scored by a scaled sum of |velocity × interval|. The
 * constructor keeps the arrays, sets detection thresholds by mode, and either runs the complete
 * stopped pass at once or prepares buffers for repeated temporary passes.
 * calculateTempFreqAndDepth keeps velocity, cycle depths and a start index between calls and
 * resumes from that index. Both passes leave average depth and cycles per minute as strings for
 * the getters.
 */
package hk.edu.garderio.aic.cpr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;

public class DepthFreqCalculation {

	// --- final result ---
	private String final_avg_depth;
	private String final_avg_freq;
	private String final_count;

	/**
	 * Int settings are window lengths counted back from the current sample, or minimum counts
	 * within such a window; double settings are limits on the change between two neighbouring
	 * velocities.
	 */
	int pointCheckIsDown = 3;		// 判斷是否是 DOWN
	int determineSmoothInDown = 2;
	int pointCheckDownUp = 3;
	double twoPointInterval = 0.05;
	/**
	 * Index of the last sample before velocity turned upward; it is a field rather than a local,
	 * so its value carries over between temporary passes.
	 */
	int firstTurningPoint = -1;
	int skipPointForUp = 5;							// when isDown is true
	int checkPointFromUpToDown = 5;					// when isUp is true
	double twoPointFromDownToUp = 0.03;
	double twoPointIntervalInUp = 0.03;
											
	// ---- when isDownAgain is true ----
	double twoPointIntervalForDownAgain = 0.08;
	int pointCheckSmoothInUp = 4;
	int determineSmoothInUp = 4;
	int checkDownSmoothPoint = 3;
	int determineDownIsSmooth = 3;
	int pointCheckDownAgain = 2;
	int determinDownAgain = 2;
	int skipPointWhenDownAgain = 3;
	// ---- when calculate finish and turn `isDownAgain` to false ----
	int checkSmoothDownUpStart = 2;
	int checkSmoothDownUpEnd = 2;

	/**
	 * Stopped pass only: index of the first flat step after the down-again turn, or -1 while no
	 * flat run has started.
	 */
	int guestDownAgainPoint = -1;

	double twoPointUpAgainSudden = 0.2;
	double twoPointIntervalDownFinish = 0.08;
	double twoPointIntervalDownSudden = 0.3;
	double firstDownBound = 0.12;
	double firstUpBound = 0.12;
	double secondDownBound = 0.12;
	/**
	 * Used twice: the summed displacement is multiplied by it, and a scaled result at or above it
	 * is discarded as zero.
	 */
	final double DISTANCE_BOUND = 50;

	/**
	 * Parallel inputs: index i of both lists describes the same sample, and timestamps are divided
	 * by 1000 wherever they are used, so they are read as milliseconds.
	 */
	private ArrayList<Float> z_vertical_array;
	private ArrayList<Long> time_array;
	
	
	/**
	 * Minimum depth for a cycle to count; the stopped pass accepts depth >= this value, the
	 * temporary pass only depth strictly above it.
	 */
	private double acceptDepth;
	
	/**
	 * Subtracted from every z sample before integrating, so any offset left in it makes velocity
	 * drift steadily in one direction.
	 */
	private double adjustedGravity;
	
//	-- Final array --
	private ArrayList<Double> final_Velocity;
	private ArrayList<Double> final_depth;
	
	
	/**
	 * State kept across calls of calculateTempFreqAndDepth: velocities up to tempStartIndex are
	 * kept and later samples are recomputed from the input on each call, while temp_depth keeps
	 * every cycle found so far.
	 */
	private ArrayList<Double> temp_velocity;
	private ArrayList<Double> temp_depth;
	private int tempStartIndex;
	private LinkedList<Double> tempVelocityError;
	private int countVelocityError;

	/**
	 * Stopped mode runs the full pass here, so its results are ready once construction returns;
	 * otherwise calculateTempFreqAndDepth must run before the average getters return anything.
	 */
	public DepthFreqCalculation(ArrayList<Float> z_vertical_array, ArrayList<Long> time_array, double acceptDepth, double adjustedGravity, int mode, boolean stopped){
		this.z_vertical_array = z_vertical_array;
		this.time_array = time_array;
		this.acceptDepth = acceptDepth;
		this.adjustedGravity = adjustedGravity;
		
		System.out.println("DEPTH COUNT IN MODE......." + mode);
		
		// Mode 1 doubles the window lengths and most step limits; mode 3 sets its own values; any
		// other mode keeps the defaults above.
		if (mode == 1){
			pointCheckIsDown *= 2;
			determineSmoothInDown *= 2;
			pointCheckDownUp *= 2;
			twoPointIntervalInUp *= 2;
			twoPointIntervalForDownAgain *= 2;
			twoPointIntervalDownFinish *= 2;
			pointCheckSmoothInUp *= 2;
			determineSmoothInUp *= 2;
			checkDownSmoothPoint *= 2;
			determineDownIsSmooth *= 2;
			pointCheckDownAgain *= 2;
			determinDownAgain *= 2;
			checkSmoothDownUpStart *= 2;
			checkSmoothDownUpEnd *= 2;
			skipPointWhenDownAgain = 6;
		}
		else if (mode == 3){
			pointCheckIsDown = 2;
			determineSmoothInDown = 1;
			pointCheckDownUp = 3;
			twoPointInterval = 0.07;
			twoPointIntervalDownSudden = 0.3;
			twoPointFromDownToUp = 0.08;
			twoPointIntervalInUp *= 2;
			twoPointIntervalForDownAgain *= 2;
			twoPointIntervalDownFinish *= 2;
			pointCheckSmoothInUp = 6;
			determineSmoothInUp = 4;
			checkDownSmoothPoint = 3;
			determineDownIsSmooth = 3;
			pointCheckDownAgain *= 2;
			determinDownAgain *= 2;
			checkSmoothDownUpStart *= 2;
			checkSmoothDownUpEnd *= 2;
			skipPointWhenDownAgain = 2;
		}
	
//		--- Adapt to calculate stopped ---
		if (stopped){
			final_Velocity =  new ArrayList<Double>();
			final_depth = new ArrayList<Double>();

			calculateStoppedFreqAndDepth();
//		--- Establish Variable for calculate temporarily ---	
		}else{
			temp_velocity = new ArrayList<Double>();
			temp_depth = new ArrayList<Double>();
			tempStartIndex = 0;
			tempVelocityError = new LinkedList<Double>();
			countVelocityError = 0;
		}
	}
	
	/**
	 * Drains the list, averages it, and moves gravity against that average by half when it lies
	 * outside plus or minus threshold. Example: errors 0.4 and 0.2 with threshold 0.1 average 0.3,
	 * so gravity drops by 0.15. An empty list gives 0/0 = NaN, both comparisons are false and
	 * gravity is unchanged.
	 */
	private void adjustGravity(LinkedList<Double> tempVelocityError, double threshold){
		double countError = tempVelocityError.size();
		double sumError = 0;
		while (tempVelocityError.size() > 0){
			sumError += tempVelocityError.pop();
		}
		
		double avgError = sumError / countError;
		if (avgError > threshold || avgError < threshold*-1){
			adjustedGravity += avgError * - 0.5;
		}
		System.out.println("Graivty Change to " + adjustedGravity);
	}
	
	/**
	 * Sums |v[i] × (t[i] − t[i−1]) / 1000| for i from startIndex+1 up to but not including
	 * endIndex, then scales by DISTANCE_BOUND. Example: velocities 0.2 and 0.3 over two 100 ms
	 * steps give 0.05, scaled to 2.5. A result of 0 or at least 50 zeroes the velocities from
	 * startIndex+1 through endIndex in the caller's list and returns 0.
	 */
	private double calcuateDepthFromVelocityByFullCycle(ArrayList<Float> z_vertical_array, ArrayList<Double> velocity_array, ArrayList<Long> time_array, int startIndex, int endIndex){

		int i, j;
	
		double result = 0;

		for (i = startIndex + 1; i < endIndex; i++) {
			result += Math.abs((velocity_array.get(i) * (time_array.get(i) - (time_array.get(i - 1)))/(double) 1000));
		}
		result *= DISTANCE_BOUND;
		
		System.out.println("Calculate Distance By Full Cycle: " + result);
		// there is no acceptDepth to control
		if (result <= 0 || result >= DISTANCE_BOUND){
			for (j = startIndex + 1; j <= endIndex; j++){
				velocity_array.set(j, 0.0);
			}
			return 0.0;
		}
		else
			return result;

	}
	
	/**
	 * Single pass over all samples: builds velocity by integration, records each detected cycle's
	 * depth with the sample index where it ended, then turns those records into final_depth,
	 * average depth, count and cycles per minute.
	 */
	private void calculateStoppedFreqAndDepth() {
		int i, j, k;
		int z_count = z_vertical_array.size();
		// A run stopped before its first sample has nothing to average.
		if (z_count == 0) { final_avg_depth = final_avg_freq = Global.NOT_NUMBER; final_count = "0"; return; }
		
		// Depths and their end indices are appended together and read back from the front with
		// pop, so both lists stay paired in detection order.
		LinkedList<Double> stack_depth = new LinkedList<Double>();
		LinkedList<Integer> stack_depthIndex = new LinkedList<Integer>();
//		-- Used Avg Velocity --
		LinkedList<Double> avgVelocity_array = new LinkedList<Double>();
		
		i = 0;
		boolean isDown = false;
		boolean isUp = false;
		boolean isDownAgain = false;
		
		int upperTurningPoint = -1;
		int startIndex = 0;
		
//		Should be minus the gravity...
		double firstVelocity = (z_vertical_array.get(i) - adjustedGravity ) * (time_array.get(i)/(double)1000);
		ArrayList<Double> velocity = new ArrayList<Double>();
		velocity.add(firstVelocity);
		System.out.println("first velocityAccumulation: " + firstVelocity);
	
		// Before each add, velocity.size() equals i; the down-and-up-again branch keeps this by
		// removing entries and moving i back.
		for (i = 1; i < z_count; i++) {

			firstVelocity = velocity.get(i-1);
			
			
			// Euler step: previous velocity plus gravity-corrected z times elapsed seconds.
			// Example: v = 0.10, z − g = −2.0 and a 50 ms step give 0.10 − 0.10 = 0.0.
			double velocityAccumulation = firstVelocity 
									  + (z_vertical_array.get(i) - adjustedGravity ) * 
			                          (time_array.get(i) - time_array.get(i - 1)) / (double)1000;
		   
		   velocity.add(velocityAccumulation);
		   
		   System.out.println("/ ********************************************************** /");
		   System.out.println("loop i: " + i + ", velocityAccumulation: " + velocityAccumulation);	
		   System.out.println("isDown: " + isDown + ", isUp: " + isUp + ", isDownAgain: " + isDownAgain);
		   
		   // to avoid the data is too smooth 
		   if (i - startIndex >= pointCheckIsDown) {
			
			   if (!isDown) {
				   
				   double downVelocityAccumulate = 0;
				   
				   // To check the smooth, e.g. 5 points smooth and with positive acceleration (velocity increases slowly)
				   int smoothPoint = 0;
				   int positivePoint = 0;
				   boolean invalidDown = false;
				   // Walks the last pointCheckIsDown steps backwards, counting small steps and
				   // rising steps and adding up the fall; once the fall reaches firstDownBound the
				   // window is treated as a real downward start.
				   for (j = i; j > i - pointCheckIsDown; j--) {
					   
					   	
				    	if (Math.abs(velocity.get(j) - velocity.get(j-1)) < twoPointInterval)
				    			smoothPoint++;
				    	if (velocity.get(j) > velocity.get(j-1)){
				    		positivePoint++;
				    	}
				    	// previous velocity minus next velocity
				    	downVelocityAccumulate += -(velocity.get(j) - velocity.get(j-1));
				    	if (downVelocityAccumulate >= firstDownBound){
				    		invalidDown = true;
				    		break;
				    	}
				   }
				   
				   // Flat or rising data is not a cycle yet: the baseline slides forward one
				   // sample and the old start value is subtracted from everything up to i, keeping
				   // velocity relative to the new start. Otherwise, including after a large fall,
				   // the down stage begins.
				   if (!invalidDown && (smoothPoint >= determineSmoothInDown || positivePoint >= pointCheckDownUp)){
					   
					   double reset = velocity.get(startIndex);
					   velocity.set(startIndex, 0.0);
					   startIndex++;
					   for (k = startIndex; k <= i; k++){
						   velocity.set(k, velocity.get(k) - reset);
						   System.out.println("index " + k + " become " + velocity.get(k));
					   }
					   System.out.println("********  --- RESET in isDown ---  *********");
				   }
				   else {
					   // set down flag
					   if (velocity.get(i) - velocity.get(i-1) > twoPointFromDownToUp) {
						   firstTurningPoint = i-1;
						   isDown = true;
						   isUp = true;
					   } else {
						   isDown = true;
					   }
				   
				   }
			   } else if (isDown && !isUp) {

				   // set up flag
				   if (velocity.get(i) - velocity.get(i-1) >= twoPointFromDownToUp) {
					   firstTurningPoint = i-1;
					   isUp = true;
				   } else {
					   int smoothPoint = 0;
					   for (k = i; k > i - checkDownSmoothPoint; k--) {
						   if (Math.abs(velocity.get(k)-velocity.get(k-1)) < twoPointInterval)
							   smoothPoint ++;
					   }
					   if (smoothPoint >= determineDownIsSmooth) {
						   for (j = startIndex; j <= i; j++)
							   velocity.set(j, 0.0);
						   startIndex = i;
						   isDown = false;
					   }
				   }

			   } else if (isUp && !isDownAgain) {
			   		
				   System.out.println("Stage: isUp & !isDownAgain");

				   System.out.println("firstTurningPoint: " + firstTurningPoint + ", skipPointForUp: " + skipPointForUp + ", i: " + i);
					
				   // The look-back starts only once more than skipPointForUp samples have passed
				   // the turning point; until then this stage changes nothing.
				   if (firstTurningPoint + skipPointForUp < i) {

					   System.out.println("Check down again~~~");
					   
					   // topPoint is the highest point after the first down (deceleration)
					   int topPoint = i - checkPointFromUpToDown;
					   double downVelocityAccumulate = 0.0;
					   int decreasePoint = 0;
					   boolean reachDownBound = false;
					   for (j = i - checkPointFromUpToDown+1; j <= i; j++){
						   System.out.println("TopPoint: " + topPoint + ", downVelocityAccumulate: " + downVelocityAccumulate);
						   if ((velocity.get(j-1) > velocity.get(j))){
							   decreasePoint++;
							   if (topPoint != j-1 && velocity.get(j-1) > velocity.get(topPoint))
								   topPoint = j-1;
						   } else{
							   topPoint = j;		// set as the highest point (it might be turning point to up again)
						   }
						   
						   if (topPoint == j)		// avoid comparing itself
							   downVelocityAccumulate = 0;
						   else {
							   downVelocityAccumulate += (velocity.get(j-1) - velocity.get(j));
							   if (downVelocityAccumulate >= secondDownBound){
								   reachDownBound = true;
								   break;
							   }
						   }
					   }
					   
					   // Either a fall of at least secondDownBound from the top or at least
					   // determinDownAgain falling steps starts the second down, and its top
					   // becomes upperTurningPoint for the later end search.
					   if (reachDownBound || decreasePoint >= determinDownAgain) {
						   isDownAgain = true;
						   upperTurningPoint = topPoint;
					   } else {
						   // Only near the turning point: a steady gentle climb means the motion
						   // never came down again, so the cycle is dropped without a depth and
						   // everything from startIndex is zeroed.
						   if (firstTurningPoint + pointCheckSmoothInUp >= i) {
							   
							   int point_smooth = 0;
							   int point_accelerate = 0;
							   
							   for (j = i; j > i - pointCheckSmoothInUp; j--) {
								   if (Math.abs(velocity.get(j) - velocity.get(j-1)) < twoPointIntervalInUp) {
									   point_smooth++;
									   if (velocity.get(j) > velocity.get(j-1)){
										   point_accelerate++;
									   }
								   }
							   }// end for: count the smooth point
							   // point_accelerate counts only steps that are both small and
							   // rising, so both counts must reach determineSmoothInUp.
							   if (point_smooth >= determineSmoothInUp && point_accelerate >= determineSmoothInUp) {
								   System.out.println("Smooth output in isUp");
								   avgVelocity_array.push(velocityAccumulation);
								   for (j = startIndex; j <= i; j++)
									   velocity.set(j, 0.0);
								   startIndex = i;
								   upperTurningPoint = -1;
								   isDown = false;
								   isUp = false;
								   isDownAgain = false;
							   } // end if: it is a smooth graph
						   } // end if: within pointCheckSmoothInUp

					   }

				   }
			   } else  {
				   System.out.println("Stage: isDownAgain~~~~~~~");

				   //accept
				   if (skipPointWhenDownAgain + upperTurningPoint < i) {
					   
					   int dataChecking = 0;
					   // A flat step starts or extends a guessed end, and two samples after its
					   // first flat step the cycle closes there (1); a rise of at least
					   // twoPointUpAgainSudden means the next cycle has begun (3); any other step
					   // drops the guess. With outcome 0 the loop stays in this stage.
					   if (Math.abs(velocity.get(i-1) - velocity.get(i)) <= 0.09){		// a small interval is checked whether it is a straight line
						   if (guestDownAgainPoint == -1){
							   guestDownAgainPoint = i;
						   }
						   else if (i - guestDownAgainPoint >= 2) {
							   dataChecking = 1;
						   }
					   } else if (velocity.get(i) - velocity.get(i-1) >= twoPointUpAgainSudden){
						   dataChecking = 3;
					   } else {
						   guestDownAgainPoint = -1;
					   }
					   
					   if (dataChecking == 1 || dataChecking == 2){
						   System.out.println("Calculate in DownAgain or zero");

						   avgVelocity_array.push(velocityAccumulation);
						   // Velocities from the guessed end through i become zero, so the depth
						   // sum stops at the guess and the next cycle starts from zero velocity
						   // at i.
						   for (k = i; k >= guestDownAgainPoint; k--) {
							   velocity.set(k, 0.0);
						   }

						   int freqDownAgain = guestDownAgainPoint;
						   double depth = calcuateDepthFromVelocityByFullCycle(z_vertical_array, velocity, time_array, startIndex, freqDownAgain);
						   stack_depth.add(depth);
						   stack_depthIndex.add(freqDownAgain);

						   guestDownAgainPoint = -1;
						   startIndex = i;
					   }
					   else if (dataChecking == 3) {
						   
						   
						   System.out.println("Calculate in Down & Up Again");
						   int endIndex = -1;
						   // Searches from just after upperTurningPoint for the first small step,
						   // stopping checkSmoothDownUpEnd steps before i; its far sample is taken
						   // as the end of the fall. Without one the midpoint is used, e.g.
						   // upperTurningPoint 20 and i 30 give 25.
						   for (j = upperTurningPoint + checkSmoothDownUpStart; j < i - checkSmoothDownUpEnd; j++){
							   if (Math.abs(velocity.get(j) - velocity.get(j+1)) < twoPointIntervalDownFinish) {
								   endIndex = j+1;
								   break;
							   }
						   }
						   if (endIndex == -1)
							   endIndex = (upperTurningPoint + i) / 2;
						   System.out.println("upperTurningPoint: " + upperTurningPoint + ", estimatedEndPoint: " + endIndex);

						   avgVelocity_array.push(velocity.get(endIndex));
						   
						   // the point before the estimated end is the bottom of this cycle
						   int bottomIndex = endIndex - 1;
						   velocity.set(bottomIndex, 0.0);
						   double depth = calcuateDepthFromVelocityByFullCycle(z_vertical_array, velocity, time_array, startIndex, bottomIndex);
						   stack_depth.add(depth);
						   stack_depthIndex.add(bottomIndex);

						   // ****** End this freqLoop, and start new one *******
						   for (j = i; j >= endIndex; j--)
							   velocity.remove(j);
						   guestDownAgainPoint = -1;
						   startIndex = endIndex;
						   i = bottomIndex;
					   }
					   else continue;
					   
					   // Both closing outcomes return to looking for a fresh downward start.
					   isDown = false;
					   isUp = false;
					   isDownAgain = false;
					   upperTurningPoint = -1;
					   
				   }// end if: skipPointWhenDownAgain + upperTurningPoint < i
				   
			   }// end if: boolean isDownAgain + skipPointWhenDownAgain
		   }// end if: >= pointCheckIsDown
		}

		// The velocity list itself is exposed, including the stretches zeroed during detection.
		final_Velocity = velocity;
		
		// stackSize starts as the number of recorded cycles and drops by one for each cycle below
		// acceptDepth, so it ends as the accepted count.
		int stackSize = stack_depthIndex.size();

		double currentDepth = -1;
		int currentDepthIndex = -1, prevDepthIndex = -1;
		
		i = 0;
		// prevDepthIndex ends as the index of the last recorded cycle, accepted or not, and sets
		// the time span used for the frequency.
		if (stack_depthIndex.size() > 0){
			currentDepthIndex =  stack_depthIndex.pop();
			prevDepthIndex = currentDepthIndex;
			currentDepth = stack_depth.pop();
		}
			
			
		double sumDepth = 0;
		
		// One final_depth entry per velocity sample: the cycle's depth at its recorded end index
		// if accepted, otherwise 0.0. Indices are matched in the order they were popped, so they
		// are found only while they ascend.
		for (i = 0; i < velocity.size(); i++){
			if (i == currentDepthIndex) {
				if (currentDepth >= acceptDepth){
					final_depth.add(currentDepth);
					sumDepth += currentDepth;
				}
				else{
					final_depth.add(0.0);
					stackSize--;
				}
				
				
				if (stack_depthIndex.size() > 0){
					currentDepthIndex = stack_depthIndex.pop();
					currentDepth = stack_depth.pop();
					prevDepthIndex = currentDepthIndex;
				}
				else currentDepthIndex = -1;
			} else {
				final_depth.add((double)0);
			}
		}
		
		
		// Example: depths 4.0 and 5.0 accepted out of three recorded give 4.5; with none accepted
		// the average is Global.NOT_NUMBER.
		if (stackSize == 0) final_avg_depth = Global.NOT_NUMBER;
		else final_avg_depth = "" + BigDecimal.valueOf(sumDepth / stackSize).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		
		// Cycles per minute up to the last recorded cycle: 10 accepted cycles with that cycle at
		// 6000 ms give 10 / 6 × 60 = 100.0.
		if (prevDepthIndex == -1) final_avg_freq = Global.NOT_NUMBER;
		else final_avg_freq = "" + (BigDecimal.valueOf(((double) stackSize / (time_array.get(prevDepthIndex)/(double)1000)*60.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
		
		final_count = "" + stackSize;

	}

	/**
	 * Incremental pass over the samples present now. Stage flags and hasGuest are locals, so each
	 * call restarts detection at tempStartIndex; the velocity, depths and start index it leaves
	 * behind are all the next call sees.
	 */
	public void calculateTempFreqAndDepth(){
		
		int z_count = z_vertical_array.size();

		// first velocity of the series
		if (temp_velocity.isEmpty()){
			double firstVelocity = ( z_vertical_array.get(tempStartIndex) - adjustedGravity) * (time_array.get(tempStartIndex)/(double)1000);
			temp_velocity.add(firstVelocity);
		}
		
		int i = tempStartIndex+1;

		boolean isDown = false;
		boolean isUp = false;
		boolean isDownAgain = false;
		int upperTurningPoint = -1;
		boolean hasGuest = false;
		for (; i < z_count; i++) {
			
			
			// Caclulate the z's velocity, event it does not satisfy smoothness
			double velocityAccumulation = temp_velocity.get(i-1) 
									  + (z_vertical_array.get(i) - adjustedGravity ) * 
			                          (time_array.get(i) - time_array.get(i - 1)) / (double)1000;
		   
		   
		   temp_velocity.add(velocityAccumulation );

		   // to avoid the data is too smooth 
		   if (i - tempStartIndex >= pointCheckIsDown) {
			   if (!isDown) {
				   
				   // To check the smooth, e.g. 5 points smooth and with positive acceleration (velocity increases slowly)
				   int smoothPoint = 0;
				   int positivePoint = 0;
				   for (int j = i; j > i - pointCheckIsDown; j--) {
				    	if (Math.abs(temp_velocity.get(j) - temp_velocity.get(j-1))< twoPointInterval)
				    		smoothPoint++;
				    	if (temp_velocity.get(j) > temp_velocity.get(j-1)){
				    		positivePoint++;
				    	}
			    	
				   }
				   // Unlike the stopped pass there is no fall limit here: a flat or rising window
				   // slides the baseline by one sample, and any other window starts the down
				   // stage, with a rise on this step also marking the turn.
				   if (smoothPoint >= determineSmoothInDown || positivePoint >= pointCheckDownUp) {

					   double reset = temp_velocity.get(tempStartIndex);
					   temp_velocity.set(tempStartIndex, 0.0);
					   for (int j=tempStartIndex+1; j<=i; j++){
						   
						   temp_velocity.set(j,temp_velocity.get(j) - reset);
					   }
					   tempStartIndex++;
					   temp_velocity.get(i);
					   System.out.println("--- RESET in isDown ---");
				   }
				   else {
					   // set down flag
					   if (temp_velocity.get(i) > temp_velocity.get(i-1)) {
						   firstTurningPoint = i-1;
						   isDown = true;
						   isUp = true;
					   } else {
						   isDown = true;
					   }
				   
				   }
			   } else if (isDown && !isUp) {

				   // set up flag
				   if (temp_velocity.get(i) > temp_velocity.get(i-1)) {
					   firstTurningPoint = i-1;
					   isUp = true;
				   } else {
					   int smoothPoint = 0;
					   for (int j = i; j > i - checkDownSmoothPoint; j--) {
						   if (Math.abs(temp_velocity.get(j)-temp_velocity.get(j-1)) < twoPointInterval)
							   smoothPoint ++;
					   }
					   if (smoothPoint >= determineDownIsSmooth) {
						   for (int j = tempStartIndex; j <= i; j++)
							   temp_velocity.set(j, 0.0);
						   tempStartIndex = i;
						   isDown = false;
					   }
				   }

			   } else {
			   		
		   			// A run of small steps ending in a rise restarts detection without a depth;
		   			// otherwise the stage looks for the second fall.
		   			int smoothPoint = 0;
					for (int j = i; j > i - pointCheckSmoothInUp; j--) {
						if (Math.abs(temp_velocity.get(j)-temp_velocity.get(j-1))< twoPointInterval){
							smoothPoint++;
						}
					}
					if (smoothPoint >= determineSmoothInUp && temp_velocity.get(i-1) < temp_velocity.get(i)) {
						System.out.println("Smooth output in isUp");
						for (int j = tempStartIndex; j <= i; j++)
							temp_velocity.set(j, 0.0);
						tempStartIndex = i;
						isUp = false;
		   				isDown = false;
						isDownAgain = false;
						upperTurningPoint = -1;
					} else {
						// The second fall starts when at least determinDownAgain of the last
						// pointCheckDownAgain steps fall; upperTurningPoint is set to the start of
						// that window, and continue skips the end checks for this sample.
						if (!isDownAgain) {
							int delay = 0;
							for (int j = i; j > i - pointCheckDownAgain; j--) {
								if (temp_velocity.get(j) < temp_velocity.get(j-1))
									delay++;
							}
							if (delay >= determinDownAgain) {
								upperTurningPoint = i - pointCheckDownAgain;
								isDownAgain = true;
							}
							continue;
						}

					   //accept
					   if (skipPointWhenDownAgain + upperTurningPoint < i) {
						   
						   int dataChecking = 0;
						   if (temp_velocity.get(i) > temp_velocity.get(i-1)){
							   dataChecking = 3;
						   }
						   else if (Math.abs(temp_velocity.get(i)-temp_velocity.get(i-1))< twoPointIntervalForDownAgain){		// a small interval is checked whether it is a straight line
							   if (!hasGuest){
								   hasGuest = true;
							   }
							   else{
								   dataChecking = 1;
							   }
						   } else {
							   hasGuest = false;
						   }
						   
						   if (dataChecking == 1 || dataChecking == 2){
							   
							   System.out.println("Calculate in DownAgain or zero");
							   
							   // Sample i is removed and i steps back, so the new end is zeroed
							   // and the removed sample is integrated again next iteration from
							   // zero velocity.
							   temp_velocity.remove(i);
							   i--;
							   
							   temp_velocity.set(i, 0.0);

							   double depth = calcuateDepthFromVelocityByFullCycle(z_vertical_array, temp_velocity, time_array, tempStartIndex, i);
							   temp_depth.add(depth);
							   
							   tempStartIndex = i;
					   		}
						   else if (dataChecking == 3) {
							   
							   
							   System.out.println("Calculate in Down & Up Again");
							   int endIndex = -1;
							   for (int j = upperTurningPoint + checkSmoothDownUpStart; j < i - checkSmoothDownUpEnd; j++){
								   if (Math.abs(temp_velocity.get(j) - temp_velocity.get(j+1)) < twoPointIntervalDownFinish) {
									   endIndex = j+1;
									   break;
								   }
							   }
							   if (endIndex == -1)
								   endIndex = (upperTurningPoint + i) / 2;
							   System.out.println("upperTurningPoint: " + upperTurningPoint + ", estimatedEndPoint: " + endIndex);
							   
							   // The end sample's velocity is kept as bottom and then zeroed; the
							   // depth covers tempStartIndex+1 up to endIndex−2.
							   double bottom = temp_velocity.get(endIndex);
							   temp_velocity.set(endIndex, 0.0);
							   double depth = calcuateDepthFromVelocityByFullCycle(z_vertical_array, temp_velocity, time_array, tempStartIndex, endIndex - 1);
							   temp_depth.add(depth);
							   
							   // ****** End this freqLoop, and start new one *******

							   for (int j = endIndex + 1; j <= i; j++) {
								   double adjustV = temp_velocity.get(j) - bottom;
								   System.out.print("j " + j + " become: ");
								   if (Math.abs(adjustV - temp_velocity.get(j-1)) <  twoPointIntervalForDownAgain) {
									   if (temp_velocity.get(j-1) != 0)
										   temp_velocity.set(j,adjustV);
									   else temp_velocity.set(j, 0.0);
									   System.out.println(temp_velocity.get(j));
								       
								   }
								   else{
									   temp_velocity.set(j, adjustV);
									   System.out.println(temp_velocity.get(j));
								   }
							   }

							   // m is the last sample of the unbroken run of small steps right
							   // after endIndex, or −1 if the first step is already large; the
							   // next cycle restarts from m when present, otherwise from endIndex,
							   // with later samples removed for re-integration.
							   int m = -1;
							   // get the point that start smooth
							   for (int j = endIndex + 1; j <= i; j++) {
								   if (Math.abs(temp_velocity.get(j) - temp_velocity.get(j - 1)) < twoPointIntervalForDownAgain){
									   m = j;
								   } else break;
							   }

							   if (m != -1) {
								   // the smooth part after the bottom is set to zero and the next cycle starts from its end
								   for (int j = endIndex + 1; j <= m; j++)
									   temp_velocity.set(j, 0.0);
								   for (int j = i; j > m; j--)
									   temp_velocity.remove(j);
								   tempStartIndex = m;
								   i = m;
							   } else {
								   for (int j = i; j > endIndex; j--)
									   temp_velocity.remove(j);
								   tempStartIndex = endIndex;
								   System.out.println("endIndex == -1, i set to " + endIndex);
								   i = endIndex;
							   }


						   }
						   else continue;
						   
						   isDown = false;
						   isUp = false;
						   isDownAgain = false;
						   upperTurningPoint = -1;
						   hasGuest = false;
					   }// end if: skipPointWhenDownAgain + upperTurningPoint < i
					}
				   
			   }// end if: isUp
		   }// end if: >= pointCheckIsDown
		}
		
		System.out.println("Before remove: " + temp_velocity.size());
		// The loop leaves temp_velocity.size() equal to z_count, so this trim keeps
		// tempStartIndex+1 entries and the next call recomputes from there.
		for (i = z_count - 1; i > tempStartIndex; i--){
			temp_velocity.remove(i);
		}
		
		
		System.out.println("After remove: " + temp_velocity.size());
		double sumDepth = 0;
		int freqOutput = 0;
		// temp_depth holds the cycles from all calls so far, so the averages cover everything seen
		// since construction.
		int depthCount = temp_depth.size();
		for (i = 0; i < depthCount; i++){
			if (temp_depth.get(i) > acceptDepth){
				sumDepth += temp_depth.get(i);
				freqOutput++;
				System.out.println("temp_depth.get( " + i + " ): " + String.valueOf(temp_depth.get(i)));
			}
		}
		
		if (freqOutput == 0) final_avg_freq = final_avg_depth = Global.NOT_NUMBER;
		else {		
			final_avg_depth = "" + BigDecimal.valueOf(sumDepth / freqOutput).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			// This span runs to the latest sample rather than the last cycle: 3 accepted cycles
			// with the last sample at 2000 ms give 3 / 2 × 60 = 90.0.
			final_avg_freq = "" + BigDecimal.valueOf(((double) freqOutput / (time_array.get(time_array.size()-1)/(double)1000)*60.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		
		System.out.println("temp stat: " + time_array.get(z_count - 1) + ", freq: " + final_avg_freq + ", depth: " + final_avg_depth);

	}

	/**
	 * Null in temporary mode until calculateTempFreqAndDepth has run.
	 */
	public String getFinalAvgDepth(){
		return final_avg_depth;
	}
	
	public String getFinalAvgFreq(){
		return final_avg_freq;
	}
	
	public String getFinalCount(){
		return final_count;
	}
	
	/**
	 * Both lists are null unless the object was built with stopped set to true; the object's own
	 * lists are returned, so caller changes show up here.
	 */
	public ArrayList<Double> getFinalDepth(){
		return final_depth;
	}
	
	public ArrayList<Double> getFinalVelocity(){
		return final_Velocity;
	}
	
}
