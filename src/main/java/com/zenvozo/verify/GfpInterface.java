/*
 * Wraps a GfpAlgorithmApp created in the constructor and forwards every call to it, so that object
 * holds all the shared state: the auth flag, Bluetooth adapter and socket, UART interface and run
 * flag. Device commands go out through apSendData as a command byte, two parameter bytes, a tag
 * byte and an optional payload, and these methods return nothing. Template generation and matching
 * call the algorithm object directly and return its results. fpiOpenBT opens Bluetooth only when
 * the auth flag is set and no adapter exists yet, and fpiConnectBT connects only when no socket
 * exists.
 */
package com.zenvozo.verify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

public class GfpInterface
{
    /**
     * Created once in the constructor, and every method below dereferences it.
     */
    public GfpAlgorithmApp CGfpArithApp;
    public Context m_Context;

    /// <summary>
    /// 以下是和用户直接相关的命令
    /// </summary>
    public final byte GFPGetDevVer = (byte) 0xB0;
    public final byte GFPGetDevSN = (byte) 0xB1;
    public final byte GFPSetDevSN = (byte) 0xB2;
    public final byte GFPGetImage = (byte) 0xB3;
    public final byte GFPGetFeature = (byte) 0xB4;
    public final byte GFPGetTemplate = (byte) 0xB5;
    public final byte GFPVerify = (byte) 0xB6;
    public final byte GFPSearch = (byte) 0xB7;
    public final byte GFPCheckFinger = (byte) 0xB8;
    
    public final byte GFPEncryptTest = (byte) 0xB9; 
    public final byte GFPDecryptTest = (byte) 0xBA;
    public final byte GFPGetFpTCnt = (byte) 0xBB;
    public final byte GFPClearFpTIndex = (byte) 0xBC;
    public final byte GFPSetBtName = (byte) 0xBD;
    //描述:设置指纹仪睡眠时间
    public final byte GFPSetSleepTime = (byte) 0xBE;

    /**
     * Stores the context and passes both the context and the handler to the algorithm object; the
     * handler is not kept here.
     */
    public GfpInterface(Context context,Handler fpHandler)
    {
        m_Context = context;
        /// <summary>
        /// 初始化指纹算法接口
        /// </summary>
        
        CGfpArithApp = new GfpAlgorithmApp(context,fpHandler);
    }


    /// <summary>
    /// 操作蓝牙的接口函数
    /// </summary>
    public boolean fpiOpenBT()
    {
		boolean bRet = false;
		
		// Returns false without opening when the auth flag is clear or an adapter already exists,
		// so a repeat call after a successful open also returns false.
		if (CGfpArithApp.bAuthFlag && (CGfpArithApp._btAdapter == null)) {
			bRet = CGfpArithApp.gfpOpenBT();
		}
		
		return bRet;
    }

    /// <summary>
    /// 操作蓝牙的接口函数
    /// </summary>
    public BluetoothAdapter sysCheckBTAdapter()
    {
        // fpiOpenBT treats a non-null adapter as already open.
        return CGfpArithApp._btAdapter;
    }

    /// <summary>
    /// 操作蓝牙的接口函数
    /// </summary>
    public BluetoothSocket sysCheckBTConnected()
    {
        // A non-null socket counts as connected, both here and in fpiConnectBT and in the image,
        // feature and template requests.
        return CGfpArithApp.bt_socket;
    }

    /// <summary>
    /// 检查USB连接状态
    /// </summary>
    public boolean sysCheckUSBConnected()
    {
        boolean bConnected = false;
        // Reports false when the auth flag is clear or the UART interface is absent, without
        // reading the accessory flag.
        if (CGfpArithApp.bAuthFlag && CGfpArithApp.uartInterface != null)
        {
            bConnected = CGfpArithApp.uartInterface.accessory_attached;
        }

        return bConnected;
    }

    /// <summary>
    /// 操作蓝牙的接口函数
    /// </summary>
    public void sysCloseBT()
    {
        // Bluetooth is closed only while the run flag is false; otherwise the call does nothing.
        if (CGfpArithApp.bRun == false)
        {
            CGfpArithApp.gfpCloseBT();
        }
    }

    /// <summary>
    /// 函数名称：fpiConnectBT
    /// 功能描述：连接蓝牙（已连接时直接返回0）
    /// <param name="devName">蓝牙设备名称</param>
    /// </summary>
    public int fpiConnectBT(String devName)
    {
        int nStatus = 0;
        // Returns 0 without reconnecting when a socket already exists; any other value comes from
        // gfpConnectBT.
        if (CGfpArithApp.bt_socket == null)
        {
            nStatus = CGfpArithApp.gfpConnectBT(devName);
        }
        
        return nStatus;
    }
    
    /// <summary>
    /// 函数名称：fpiDisconnectBT
    /// 功能描述：断开蓝牙连接
    /// </summary>
    public void fpiDisconnectBT()
    {
        CGfpArithApp.gfpDisconnectBT();
    }

    /// <summary>
    /// 函数名称：sysExit
    /// 功能描述：释放资源
    /// <returns>无</returns>
    /// </summary>
    public void sysExit()
    {
        CGfpArithApp.gfpExit();
    }

    /// <summary>
    /// 描述：当Activity的 onResume方法执行时调用此函数 
    /// </summary>
    public void sysOnResume()
    {
        CGfpArithApp.gfpOnResume();
    }

    /// <summary>
    /// 函数名称：sysGenTemplate
    /// 功能描述：生成模板
    /// <param name="strFPFeature1">特征1</param>
    /// <param name="strFPFeature2">特征2</param>
    /// <param name="strFPFeature3">特征3</param>
    /// <returns>模板</returns>
    /// </summary>
    public String sysGenTemplate(String strFPFeature1, String strFPFeature2, String strFPFeature3)
    {
        return CGfpArithApp.sysGetTemplate(strFPFeature1, strFPFeature2, strFPFeature3);
    }



    /*******************************************************************************
    * 描述：实现app与指纹仪之间控制接口
    * 命令字：
    * 		  0xB0：获取设备的软件版本
    *		  0xB1：获取设备编号
    *		  0xB2：设置设备编号
    *		  0xb3：获取指纹图像
    *		  0xb4：获取指纹特征
    *		  0xb5：获取指纹模板
    *******************************************************************************
    */
    public void fpiGetVersion()
    {
        // The command byte doubles as the tag byte, and both parameter bytes are zero.
        CGfpArithApp.apSendData(GFPGetDevVer, (byte)0, (byte)0, GFPGetDevVer, null);
    }


    public void fpiCheckFinger()
    {
        CGfpArithApp.apSendData(GFPCheckFinger, (byte)0, (byte)0, GFPCheckFinger, null);       
    }

    public void fpiGetImage(int sTimeOut)
    {
    	// A zero timeout becomes 20, and other values are cast to one byte, so 300 is sent as 44
    	// and -1 as 0xFF.
    	if (sTimeOut == 0) {
    		sTimeOut = 20;
    	}
            
        // Sends only when no Bluetooth socket exists, so over Bluetooth this call does nothing.
        if (CGfpArithApp.bt_socket == null) 
        {
            CGfpArithApp.apSendData(GFPGetImage, (byte)sTimeOut, (byte)0, GFPGetImage, null); 
        }  
    }

    public void fpiGetFeature(int sTimeOut)
    {
    	if (sTimeOut == 0) {
    		sTimeOut = 20;
    	}
    	
        // Over Bluetooth the feature command is sent with tag 'F'; otherwise an image command is
        // sent with tag 'L'.
        if (CGfpArithApp.bt_socket != null)
        {
            CGfpArithApp.apSendData(GFPGetFeature, (byte)sTimeOut, (byte)0, (byte)'F', null); 
        }
        else
        {
            CGfpArithApp.apSendData(GFPGetImage, (byte)sTimeOut, (byte)0, (byte)'L', null); 
        }   
    }

    public void fpiGetTemplate(int sTimeOut)
    {
    	if (sTimeOut == 0) {
    		sTimeOut = 20;
    	}
            
        // Uses the same two commands as fpiGetFeature, told apart only by the tags 'B' and 'R'.
        if (CGfpArithApp.bt_socket != null)
        {
            CGfpArithApp.apSendData(GFPGetFeature, (byte)sTimeOut, (byte)0, (byte)'B', null);
        }
        else 
        {
            CGfpArithApp.apSendData(GFPGetImage, (byte)sTimeOut, (byte)0, (byte)'R', null);
        }    
    }

    public int sysVerify(String strMB, String strTZ)
    {
        // Matching runs in the algorithm object on the two strings, and no device command is sent.
        return CGfpArithApp.fingerMatch(strMB, strTZ);            
    }

    public void fpiSetDevSN(String strSN)
    {
        // The serial string is sent as bytes in the platform default charset, and a null string
        // throws NullPointerException.
        CGfpArithApp.apSendData(GFPSetDevSN, (byte)0, (byte)0, GFPSetDevSN, strSN.getBytes());         
    }

    public void fpiGetDevSN()
    {
        CGfpArithApp.apSendData(GFPGetDevSN, (byte)0, (byte)0, GFPGetDevSN, null);
    }
    
    public void fpiSetBtName(String strName)
    {
        byte[] NameData = strName.getBytes();
        
        // The payload holds 0x00 and 0x0B, then a one-byte name length, then the name bytes, so a
        // 5-byte name gives an 8-byte payload; for names over 255 bytes the byte cast truncates
        // the length.
        byte[] sendData = new byte[NameData.length+3];
        
        sendData[0] = 0x00;
        sendData[1] = 0x0B;
        sendData[2] = (byte)NameData.length;
        System.arraycopy(NameData, 0, sendData, 3, NameData.length);
               
        CGfpArithApp.apSendData(GFPSetBtName, (byte)0x00, (byte)0, GFPSetBtName, sendData);
    }
    
    public void fpiSetSleepTime(int sleepTime)
    {
        // Sleep time is sent as one byte parameter, so only the low 8 bits of sleepTime reach the
        // device.
        CGfpArithApp.apSendData(GFPSetSleepTime, (byte)sleepTime, (byte)0, GFPSetSleepTime, null);         
    }
    
}
