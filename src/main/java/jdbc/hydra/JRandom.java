/*
 * Reads an optional seed and a required iteration count from argList, then logs that many
 * pseudo-random ints from a Random seeded with it, so a given seed reproduces the same numbers.
 */
package jdbc.hydra;

import java.util.Random;

/**
 * Extending JHistParent means each construction adds one to its shared histCount.
 */
public class JRandom extends JHistParent {

  private Random	randomGen		= null;

  @Override
  public void run() {

    String		randSeedText		= null;
    String		iterationsText		= null;
    String		parmTranslated		= null;

    // Default seed, used when randseed is absent.
    long		randSeed		= System.currentTimeMillis();
    int			iterations		= 0;

    /*
     *  Initialize all parameters
     */
    randSeedText = (String) argList.get("randseed");
    iterationsText = (String) argList.get("iterations");

    try {

      //  Get the random seed (if any)
      //
      parmTranslated = "randseed";

      if ( randSeedText != null ) {

        randSeed = Long.parseLong(randSeedText);

      }

      //  Get the iterations (if any)
      //
      parmTranslated = "iterations";

      if ( iterationsText != null ) {

        iterations = Integer.parseInt(iterationsText);

      }

    } catch (NumberFormatException e) {

      System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
      logMessage("Unable to translate " + parmTranslated + " value");

      return;

    }

    /*
     *  Verify all parameters are present
     */
    if ( iterationsText == null ) {

      String errorString = "JRandom - missing parameters:";

      if ( randSeedText == null ) {
        errorString = errorString + " randseed";
      }

      if ( iterationsText == null ) {
        errorString = errorString + " iterations";
      }

      System.out.println(errorString);
      logMessage(errorString);

      return;

    }

    //  Create the random number generator
    //
    randomGen = new Random(randSeed);

    //  Print the random numbers
    //
    for ( int i = 0; i < iterations; i++ ) {

      logMessage("Number: " + randomGen.nextInt());
    }

  }

}
