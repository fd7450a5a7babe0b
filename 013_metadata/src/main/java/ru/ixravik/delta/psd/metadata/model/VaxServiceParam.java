/*
 * Parameter holder for an object name, a condition and an optional path; of the three, only the
 * name can be changed after construction.
 */
package ru.ixravik.delta.psd.metadata.model;

public class VaxServiceParam {
    /**
     * These empty-string initializers are always overwritten, because both constructors assign all
     * three fields.
     */
    private String objectName="";
    private String objectCondition="";
    private String objectPath="";

    public VaxServiceParam(String object_name_in, String object_condition_in){
        // Delegates with an empty path, so objects built through this constructor never carry a
        // null path.
        this(object_name_in, object_condition_in, "");
    }

    public VaxServiceParam(String object_name_in, String object_condition_in, String object_path_in){
        objectName=object_name_in;
        objectCondition=object_condition_in;
        objectPath=object_path_in;
    }

    public String getObjectName(){return objectName;}

    public void setObjectName(String object_name_in){
        objectName=object_name_in;
    }

    public String getObjectCondition(){return objectCondition;}
    public String getObjectPath(){return objectPath;}
}
