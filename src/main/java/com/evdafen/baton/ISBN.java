package com.evdafen.baton;

public class ISBN   // This class will validate an ISBN
{
 private static final String NUMVALUES = "0123456789X-";

 /**
  * Checks an ISBN-10. Digits get weights 10 down to 1, and the weighted sum must divide by 11. For
  * example, "0-8436-1072-7" sums to 198, which is 18 * 11.
  */
 public static boolean check(String isbn)
 {
  char[] theChars = isbn.toUpperCase().toCharArray() ;
  int i=0;
  int val;
  int checksum=0;
  int weight=10;

  while((i < theChars.length) && (weight>0))
  {
   val = NUMVALUES.indexOf(theChars[i]);

   if(val < 0)   // Not found in our list of chars, gotta die!
    return(false);

   // 'X' has value 10 and is allowed only as the last digit.
   if((val == 10) && (weight != 1))
    return(false);

   // Value 11 is '-', which is skipped without using up a weight.
   if(val < 11)
   {
    checksum += (weight * val);
    --weight;
   }

   i++;
  }

  if(i < theChars.length) // The ISBN was too long! Very bad. :)
    return(false);

  // All ten weights must be used, so an ISBN with fewer digits fails.
  return((weight == 0) && ((checksum % 11) == 0));
 }

 public static void main(String[] args)
 {
  System.out.println(check("0-8436-1072-7"));
  System.out.println(check("0-8436-1072-X"));
  System.out.println(check("0-8436-1077-X"));
  System.out.println(check("0-8436-x072-7"));
  System.out.println(check(" 0843610727"));
  System.out.println(check("x0843610727"));
  System.out.println(check("08436107278"));
 }
}
