/*
 * Converts byte arrays: raw bytes to space-separated uppercase hex text, and UTF-16 text in either
 * byte order to UTF-8 bytes. uXXXX_To_string parses lowercase uXXXX escapes into UTF-16BE code
 * units and returns them as a String by way of unicode_To_utf_8. The methods keep no state between
 * calls.
 */
package com.allaria.doss2014.bang.myutils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class MyUtils {

    /***********************************************************************  
     * 功能描述：将一个byte数组转化为16进制字符，每个字节后以空格分开，并返回结果  
     * 返回结果：空数组返回null  
     *************************************************************************/  
    public byte[] bytesToHexText(byte[] buffer) {
        byte[] pBuffer = null;
        
        int i = 0;
        
        if (buffer.length == 0) {
            return pBuffer;
        }
        else {
            // Three output bytes per input byte: two ASCII hex digits and a space, so 0x3A becomes
            // '3', 'A', ' '.
            pBuffer = new byte[buffer.length*3];
            for (i = 0;i<buffer.length;i++) {
                byte i_temp = buffer[i];
                // The mask drops the sign bits that the shift copies in. 0xF0 is -16, shifts to
                // -1, masks to 15, and becomes 15 + 55 = 70, which is 'F'.
                i_temp = (byte) ((i_temp>>4)&0x0f);
                if (i_temp>9) i_temp += 55;// 'A' - 10
                else i_temp += 48;// '0'
                pBuffer[i*3] = i_temp;
                
                i_temp = buffer[i];
                i_temp = (byte) (i_temp&0x0f);
                if (i_temp>9) i_temp += 55;
                else i_temp += 48;
                pBuffer[i*3+1] = i_temp;
                
                pBuffer[i*3+2] = 32;//显示为空格
            }
            return pBuffer;
        }
    }
    
    /**
     * Copies the first length bytes. A length above buffer.length throws
     * ArrayIndexOutOfBoundsException, and a length of 0 gives null through bytesToHexText.
     */
    public byte[]  bytesToHexTextWithLength(byte[] buffer,int length) {
        byte[] copybytes = new byte[length];
        for (int i = 0;i<length;i++) {
            copybytes[i] = buffer[i];
        }
        
        return bytesToHexText(copybytes);

    } 

    
    // 高位在前的unicode编码转化为utf-8编码（每个字符一到三个字节）
    public byte[] unicode_To_utf_8(byte[] source,int length){        
        // Bytes 0x00 0xE9 decode to U+00E9 and encode as 0xC3 0xA9. An odd trailing byte is
        // decoded as U+FFFD instead of throwing.
        return new String(source, 0, length, Charset.forName("UTF-16BE")).getBytes(Charset.forName("UTF-8"));
    }

    
    /***********************************************************************  
     * 功能描述：将一个unicode编码转化为utf-8编码，并将编码从低位到高位，一次编码转化为utf-8  
     * 参数说明：source 要转化的unicode字节数组 length 字节长度  
     * 返回结果：程序最终返回转化后的utf-8字节数组  
     *************************************************************************/  
    public byte[] unicodeLE_To_utf_8(byte[] source,int length){        
        // Works like unicode_To_utf_8 but reads the low byte first, so 0x41 0x00 gives the single
        // byte 0x41.
        return new String(source, 0, length, Charset.forName("UTF-16LE")).getBytes(Charset.forName("UTF-8"));
   }
   /***********************************************************************  
    * 功能描述：将"uXXXX"形式（小写16进制）的字节数组读取为unicode编码，并转换为字符串  
    * 输入变量：要转换的字符串byte型数组readBuf  
    *************************************************************************/  
   public String uXXXX_To_string(byte[] readBuf){  
       byte code1,code2,code3,code4;
       int m = 0;
       String source;
       // Each five input bytes yield at most two output bytes, so the input length always leaves
       // enough room.
       byte[] mysource = new byte[readBuf.length];
       // Steps five bytes at a time, so the pieces must follow each other directly from index 0. A
       // slot that doesn't start with 'u' is skipped as a whole.
       for(int i = 0;i<readBuf.length;i+=5){

          if(readBuf[i] == 'u'){
              if(i+4 < readBuf.length){
                      // Each hex digit becomes one nibble. The first two digits form the high byte
                      // and the last two the low byte of one UTF-16BE code unit, so "u0041" gives
                      // 0x00 0x41 and adds 2 to m.
                      if(readBuf[i+1]>='a'){code1 = (byte) (readBuf[i+1]-'a'+10);}
                      else{code1 = (byte) (readBuf[i+1]-'0');}
                      mysource[m] = (byte) (code1<<4);
                      if(readBuf[i+2]>='a'){code2 = (byte) (readBuf[i+2]-'a'+10);}
                      else{code2 = (byte) (readBuf[i+2]-'0');}
                      mysource[m] |= (byte)((code2&0x0f)); 
                      if(readBuf[i+3]>='a'){code3 = (byte) (readBuf[i+3]-'a'+10);}
                      else{code3 = (byte) (readBuf[i+3]-'0');}
                      mysource[m+1] = (byte) (code3<<4);
                      if(readBuf[i+4]>='a'){code4 = (byte) (readBuf[i+4]-'a'+10);}
                      else{code4 = (byte) (readBuf[i+4]-'0');}
                      mysource[m+1] |= (byte)((code4&0x0f)); 
                      // only a whole uXXXX piece makes a character
                      m += 2;
              }
          }
       }     
       // Input without a whole uXXXX piece gives m == 0 and returns null.
       if(m == 0){source = null;}
       else{               
           // The trip through UTF-8 and back gives the same text as decoding the m bytes directly
           // as UTF-16BE.
           byte[] mychinese = unicode_To_utf_8(mysource,m);
           try {
               source = new String(mychinese,0,mychinese.length,"UTF-8");
           } catch (UnsupportedEncodingException e) {
               source = null;
               e.printStackTrace();
           }
       }
       return source;
   }
}
