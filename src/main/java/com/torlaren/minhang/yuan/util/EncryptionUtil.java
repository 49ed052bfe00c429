/*
 * Masks a password string as a hexadecimal string by XOR with a fixed decimal constant, and
 * reverses the masking. encrypt reads the default-charset bytes as a signed big-endian BigInteger,
 * XORs it with SEED and prints the result in base 16. decrypt parses base 16, XORs with the same
 * SEED and turns the resulting bytes back into a String. Null or empty input gives an empty string
 * in both directions.
 */
package com.torlaren.minhang.yuan.util;

import java.math.BigInteger;

/**
 * 本类处理用户的敏感数据
 * 
 * 这里的加密不是一个强加密算法，只是与一个常数进行异或的简单混淆。
 * 
 */
public class EncryptionUtil {
  private static final String SEED = "0933910847463829232312312"; //所有密码对这个数进行异或运算，也即常数加密
  private static final int RADIX = 16;
  
  public static final String encrypt(String password){
    String s;
    if(password==null){
      s = "";
    }else if (password.length()==0){
      s = "";
    }else{
      BigInteger bi_passwd = new BigInteger(password.getBytes());
      
      BigInteger bi_r0 = new BigInteger(SEED);
      s = bi_r0.xor(bi_passwd).toString(RADIX);
    }
    return s;
  }
  
  public static final String decrypt(String encrypted){
    String s;
    if(encrypted==null){
      s = "";
    }else if (encrypted.length()==0){
      s = "";
    }else{
      BigInteger bi_confuse = new BigInteger(SEED);
      
      // Any failure, such as input that is not hexadecimal, yields an empty string instead of an
      // exception.
      try {
        BigInteger bi_r1 = new BigInteger(encrypted, RADIX);
        BigInteger bi_r0 = bi_r1.xor(bi_confuse);
        s = new String(bi_r0.toByteArray());
      } catch (Exception e) {
        s = "";
      }
      
    }
    return s;
  }
}
