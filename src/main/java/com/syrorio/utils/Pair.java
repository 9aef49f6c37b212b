/*
 * Holds two mutable object references reachable by field, getter or index 0 and 1; no equals or
 * hashCode is defined here.
 */
package com.syrorio.utils;

/**
 * Two objects. Equality, Sets, HashMaps etc not supported. 
 *
 */
public class Pair
{
  public Object first,last;

  public Pair(Object a,Object b)
  {
    first=a;
    last=b;
  }

  public Object getByIndex(int i)
  {
    if (i==0)
    {
      return first;
    }
    if (i==1)
    {
      return last;
    }
    // Any index other than 0 or 1 prints a warning and yields null instead of throwing.
    System.out.println("***Warning: Pair: getByIndex: invalid index ["+i+"]");
    return null;
  }

  public void setLast(Object x)
  {
    last=x;
  }

  public Object getLast()
  {
    return last;
  }

  public void setFirst(Object x)
  {
    first=x;
  }

  public Object getFirst()
  {
    return first;
  }

  public boolean hasNulls()
  {
    if (last==null || first==null)
    {
      return true;
    }

    return false;
  }

  public String toString()
  {
    return "("+first+","+last+")";
  }
}
