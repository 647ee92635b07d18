/*
 * Encrypts text to a hex string and decrypts it back with DES in CBC mode and PKCS5 padding. The
 * password bytes are the key, and both methods share the same fixed eight-byte IV. Text is
 * converted with the platform default charset in both directions.
 */
package com.obratec.helper.utils;

import com.blankj.utilcode.util.EncryptUtils;

public class EnDeCodeUtil2 {

    /**
     * 加密
     */
    public static String encode(String password,String data) {

        String dees = EncryptUtils.encryptDES2HexString(data.getBytes(), password.getBytes(),
                "DES/CBC/PKCS5Padding", new byte[]{1,2,3,4,5,6,7,8});
        return dees;
    }

    /**
     * 解密
     */
    public static String decode(String password,String data) {
        //使用工具进行解密
        byte[] desede = EncryptUtils.decryptHexStringDES(data, password.getBytes(),
                "DES/CBC/PKCS5Padding", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        String de_data = new String(desede);
        return de_data;
    }

}
