package com.syrorio;

/**
 this class is used to hold static methods and definitions related to client versions
 a version is either "QuaneVik" or "SimpleGateway"
 so if all run through static methods here, then the whole system should change by modifying the static fields that
  follow.
  */
public class ClientManagement 
{
    //change the next two fields to specify which client will be used
    public static boolean QUANEVIK=true;
    /**
     * The two flags are never checked against each other.
     */
    public static boolean SIMPLEGATEWAY=false;

    public static boolean isQuaneVik(){return QUANEVIK;}
    public static boolean isSimpleGateway(){return SIMPLEGATEWAY;};

    public static String getClientName()
    {
        // Whenever QUANEVIK is false this reports "SimpleGateway", even if SIMPLEGATEWAY is also
        // false.
        if(isQuaneVik()){return "QuaneVik";} else return "SimpleGateway";
    }

}
