package com.mx.calsato;

/**
 *
 * This is a class to define the task ID
 * 
 * a task ID is an integer, the high bit represent the group of the task and 
 * the lower 16 bits represent the specific task
 * 
 * the group value must be larger than or equals to 128 
 *
 */
public final class MxTaskDefine {

    public static final int SAMPLE_TASK                 = 0x800001;
    
    public static final int CHECK_UPDATE                = 0x800002;
    
    public static final int MANDATORY_UPGRADE           = 0x800007;
    
    public static final int STAT_OPEN_ONLINE            = 0x800003;
    
    public static final int PAGE_DOWAN_LOAD             = 0x800006;
    
    public static final int XML_RESOURCE_REQUEST      = 0x80000A;
    
    /**
     * load a json format resource from a raw resource, a file or the network
     */
    public static final int JSON_RESOURCE_REQUEST       = 0x80000B;
    
    public static final int ACCOUNT_VERIFY              = 0x80000F;
    
    public static final int ACCOUNT_QUERY_USER_INFO     = 0x800010;
    
    public static final int ACCOUNT_GET_USER_AVATAR     = 0x800011;
    
    public static final int UPLOAD_MODIFY_AVATAR        = 0x80000C;
    
    public static final int RSS_UPDATE                  = 0x800008;
    
    public static final int CHECK_RSS_UPDATE            = 0x800004;
    
    public static final int CHECK_BOOKMARK_SYNC         = 0x800005;
    
    public static final int UPDATE_MANIPULATING_REQUEST = 0x80000D;
    
    public static final int UPDATE_AUTO_REQUEST         = 0x80000E;
    
    public static final int GET_SKIN_ICON_REQUEST       = 0x800013;
    
    public static final int CLEAN_DATA_ON_EXIT          = 0x800014;
    
    public static final int UPDATE_QUICK_DIAL           = 0x800012;
    
    public static final int GFAN_ASYNC_TASK_ID          = 0x800015;
    
    public static final int HAHA_ASYNC_TASK_ID          = 0x800016;
}
