/*
 * Reports whether external storage is mounted with read and write access. It returns false for any
 * other state and when querying the state throws.
 */
package com.allaria.doss2014.bang.myutils;

import android.os.Environment;

public class SDCardOperation {
    public static boolean IsExistSdCard(){
        boolean ret = false;
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)){
                //判断sd卡是否存在
                ret = true;
            }
        }   
        catch (Exception e)   {
            e.printStackTrace();
        }
        return ret;
    }
    
}
