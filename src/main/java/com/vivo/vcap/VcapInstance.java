/*
 * Wraps a native neural-network engine in a Java builder. Setters store the compute runtime, the
 * model source and tuning options in fields. build() passes them all to one of three native
 * constructors and keeps the returned handle in mNetHandle, where 0 means no net exists. Callers
 * build, set each input tensor, call forward(), read outputs and their shapes, then release(). A
 * null runtime or null model source marks the instance invalid, so build() returns false.
 */
package com.vivo.vcap;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class VcapInstance {
  private static String TAG = "VcapInstance";
  /**
   * Handle of the native net; 0 means none was built or it was released. Only build() and
   * release() write it.
   */
  private long mNetHandle = 0;
  private Runtime mRuntime = Runtime.NEON;
  /**
   * Model sources: build() uses the first non-null of mModelFile, mModelArr and mByteBuffer, in
   * that order, so a path set alongside a stream wins.
   */
  private String mModelFile = null;  
  private byte[] mModelArr = null;
  private ByteBuffer mByteBuffer = null;
  private boolean mIsEncrypt = false;
  private VcapLogLevel mLogLevel = VcapLogLevel.VCAP_LOG_LEVEL_INFO;
  /**
   * Output layout string, passed unchanged to native code.
   */
  private String mOutFormat = "NCHW";
  private PrecisionMode mPrecisionMode = PrecisionMode.PRECISION_FP16;
  private PowerMode mPowerMode = PowerMode.HIGH_PERFORMANCE;
  private int mThreadNumber = 4;
  private GPUPriority mGpuPriority = GPUPriority.NORMAL_PRIORITY;
  private String mGpuCache = "";
  private String mDspLibPath = "";
  private String mNpuCache = "";
  private String mNpuLibPath = "";
  /**
   * Cleared by any setter given a null runtime or model source; nothing shown sets it back to
   * true.
   */
  private boolean mIsValid = true;
  /**
   * Runtimes the native engine can target; only the int in ordinal, not the enum itself, reaches
   * native code.
   */
  public enum Runtime {
        NEON(0),
        OPENCL(1),
        VULKAN(2),
        OPENGLES(3),
        QCOM_DSP(4),
        QCOM_NPU(5),
        MTK_DSP(6),
        MTK_APU(7),
        SAMSUNG_DSP(8),
        SAMSUNG_NPU(9),
        CUSTOM_RUNTIME(10),
        ;

        /**
         * Explicit code sent to native code; it matches declaration order here, but reordering the
         * constants would not change it.
         */
        public final int ordinal;

        private Runtime(int ordinal) {
           this.ordinal = ordinal;
        }
    }

  public enum VcapLogLevel {
        VCAP_LOG_LEVEL_VERBOSE(0),
        VCAP_LOG_LEVEL_DEBUG(1),
        VCAP_LOG_LEVEL_INFO(2),
        VCAP_LOG_LEVEL_WARN(3),
        VCAP_LOG_LEVEL_ERROR(4),
        VCAP_LOG_LEVEL_NO_LOG(5),
        ;

         public final int ordinal;
         private VcapLogLevel(int value) {
           ordinal = value;
        }
    }

  public enum PowerMode {
        LOW_PERFORMANCE(0),
        NORMAL_PERFORMANCE(1),
        HIGH_PERFORMANCE(2),
        ;

        public final int ordinal;

        private PowerMode(int ordinal) {
           this.ordinal = ordinal;
        }
    }

  public enum GPUPriority {
        LOW_PRIORITY(0),
        NORMAL_PRIORITY(1),
        HIGH_PRIORITY(2);

        public final int ordinal;

        private GPUPriority(int ordinal) {
           this.ordinal = ordinal;
        }
    }

  public enum PrecisionMode {
        PRECISTION_INT8(0),
        PRECISION_FP16(1),
        PRECISION_FP32(2),
        ;

        public final int ordinal;

        private PrecisionMode(int value) {
           ordinal = value;
        }
    }
  
  public VcapInstance() {}

  private native String nativeGetVcapVersion(long netHandle);

  /**
   * The three constructors differ only in how the model arrives: a file path, a byte array or a
   * ByteBuffer. build() treats a 0 return as failure.
   */
  private native long nativeCreateNetWithPath(int runtime, String modelFile, boolean isEncrypt, int logLevel, String outFormat, int precisionMode, int powerMode, int threadNumber, int gpuPriority, String gpuCache,String dspLibPath, String npuCache, String npuLibPath);

  private native long nativeCreateNetWithArray(int runtime, byte[] byteArray, boolean isEncrypt, int logLevel, String outFormat, int precisionMode, int powerMode, int threadNumber, int gpuPriority, String gpuCache,String dspLibPath, String npuCache, String npuLibPath);

  private native long nativeCreateNetWithMmap(int runtime, ByteBuffer byteBuffer, boolean isEncrypt, int logLevel, String outFormat, int precisionMode, int powerMode, int threadNumber, int gpuPriority, String gpuCache,String dspLibPath, String npuCache, String npuLibPath);

  private native boolean nativeSetInputFloat(long netHandle, String inputTensorName, float[] input, int batch, int channel, int height, int width, int dataByteSize);

  private native boolean nativeSetInputByte(long netHandle, String inputTensorName, byte[] input, int batch, int channel, int height, int width, int dataByteSize);

  private native boolean nativeForward(long netHandle);

  private native boolean nativeGetOutputFloat(long netHandle, String outputTensorName, float[] output);

  private native int[] nativeGetOutputShape(long netHandle, String outputTensorName);

  private native void nativeRelease(long netHandle);

  private native void nativeAdspLibraryPath(String path);

  static {
    try {
      // A load failure is only printed, so the class still loads, but any native call made
      // afterwards throws UnsatisfiedLinkError.
      System.loadLibrary("vcap_android");
    } catch (UnsatisfiedLinkError e) {
      System.err.println("VCAP: failed to load native library: " + e.getMessage());
    }
  }

  /**
   * Returns this so setters can be chained; a null runtime keeps the previous one and marks the
   * instance invalid.
   */
  public VcapInstance setRuntime(Runtime runtime) {
    if (runtime != null) {
      mRuntime = runtime;
    } else {
      Log.e(TAG, "setRuntime null");
      mIsValid = false;
    }
    return this;
  }

  public VcapInstance setModelFile(String modelFile) {
    if (modelFile == null) {
      Log.e(TAG, "setModelFile null");
      mIsValid = false;
    }
    // Stored even when null; build() then skips this source, and mIsValid already blocks the
    // build.
    mModelFile = modelFile;
    return this;
  }

  public VcapInstance setModelFile(InputStream inputStream) throws IOException {
    if (inputStream == null) {
      Log.e(TAG,"InputStream is null");
      mIsValid = false;
    }
    // The whole stream is read into memory now, and a null stream gives a null array. An
    // IOException leaves mModelArr unchanged, because it is thrown before the assignment.
    mModelArr = toByteArray(inputStream);
    return this;
  }

  public VcapInstance setModelFile(MappedByteBuffer mappedByteBuffer) {
    if (mappedByteBuffer == null) {
      Log.e(TAG,"mappedByteBuffer is null");
      mIsValid = false;
    }
    mByteBuffer = mappedByteBuffer;
    return this;
  }

  public VcapInstance setEncrypt(boolean isEncrypt) {
    mIsEncrypt = isEncrypt;
    return this;
  }

  public VcapInstance setVcapLogLevel(VcapLogLevel logLevel) {
    mLogLevel = logLevel;
    return this;
  }

  public VcapInstance setOutFormat(String outFormat) {  
    mOutFormat = outFormat;
    return this;
  }

  public VcapInstance setPrecisionMode(PrecisionMode precisionMode) {
    mPrecisionMode = precisionMode;
    return this;
  }

  public VcapInstance setPowerMode(PowerMode powerMode) {
    mPowerMode = powerMode;
    return this;
  }

  public VcapInstance setThreadNumber(int threadNum) {
    mThreadNumber = threadNum;
    return this;
  }

  public VcapInstance setGPUPriority(GPUPriority gpuPriority) {
    mGpuPriority = gpuPriority;
    return this;
  }

  public VcapInstance setGpuCachePath(String gpuCache) {
    mGpuCache = gpuCache;
    return this;
  }

  public VcapInstance setDspLibPath(String libPath) {
    mDspLibPath = libPath;
    // Unlike the other setters, this one reaches native code at once, so the path takes effect
    // before build(); it is also stored for the create calls.
    nativeAdspLibraryPath(libPath);
    return this;
  }

  public VcapInstance setNpuCachePath(String npuCache) {
    mNpuCache = npuCache;
    return this;
  }

  public VcapInstance setNpuLibPath(String npuLibPath) {
    mNpuLibPath = npuLibPath;
    return this;
  }

  /**
   * Returns true only when a native net was created; it returns false when the instance is
   * invalid, when no model source is set, or when native creation gives 0.
   */
  public boolean build() {
    if (!mIsValid) {
      return false;
    }
    // A net from an earlier build() is freed before it is replaced.
    if (mNetHandle != 0) {
      release();
    }

    // A path is preferred, then an in-memory array, then a mapped buffer; each build makes only
    // one create call.
    if (mModelFile != null) {
      mNetHandle = nativeCreateNetWithPath(mRuntime.ordinal, mModelFile, mIsEncrypt, mLogLevel.ordinal,mOutFormat, mPrecisionMode.ordinal, mPowerMode.ordinal, mThreadNumber, mGpuPriority.ordinal, mGpuCache, mDspLibPath, mNpuCache, mNpuLibPath);
      // A zero handle from native code signals failure; it stays 0, so setInput refuses to run.
      if (mNetHandle == 0) {
        Log.e(TAG,"build vcap net fail!");
        return false;
      }
      return true;
    } else if (mModelArr != null) {
      mNetHandle = nativeCreateNetWithArray(mRuntime.ordinal, mModelArr, mIsEncrypt, mLogLevel.ordinal,mOutFormat, mPrecisionMode.ordinal, mPowerMode.ordinal, mThreadNumber, mGpuPriority.ordinal, mGpuCache, mDspLibPath, mNpuCache, mNpuLibPath);
      if (mNetHandle == 0) {
        Log.e(TAG,"build vcap net fail!");
        return false;
      }
      return true;
    } else if (mByteBuffer != null) {
      mNetHandle = nativeCreateNetWithMmap(mRuntime.ordinal, mByteBuffer, mIsEncrypt, mLogLevel.ordinal,mOutFormat, mPrecisionMode.ordinal, mPowerMode.ordinal, mThreadNumber, mGpuPriority.ordinal, mGpuCache, mDspLibPath, mNpuCache, mNpuLibPath);
      if (mNetHandle == 0) {
        Log.e(TAG,"build vcap net fail!");
        return false;
      }

      return true;
    }
    // No model source is set, so no net was created.
    return false;
  }

  public String getVcapVersion() {
    // Passes the current handle, which is 0 before a successful build() and after release().
    return nativeGetVcapVersion(mNetHandle);
  }

  public boolean setInput(String inputTensorName, float[] input, int batch, int channel, int height, int width, int dataByteSize) {
    // Guards against use before a successful build or after release.
    if (mNetHandle == 0) {
      Log.e(TAG,"vcap net handle is zero!");
      return false;
    }
    return nativeSetInputFloat(mNetHandle, inputTensorName, input, batch,channel,height,width, dataByteSize);
  }

  public boolean setInput(String inputTensorName, byte[] input, int batch, int channel, int height, int width, int dataByteSize) {
    if (mNetHandle == 0) {
      Log.e(TAG,"vcap net handle is zero!");
      return false;
    }
    return nativeSetInputByte(mNetHandle, inputTensorName, input, batch,channel,height,width, dataByteSize);
  }

  public boolean forward() {
    return nativeForward(mNetHandle);
  }

  public boolean getOutput(String outputTensorName, float[] output) {
    // output is allocated by the caller and passed to native code to fill.
    return nativeGetOutputFloat(mNetHandle, outputTensorName, output);
  }

  public int[] getOutputShape(String outputTensorName) {
    return nativeGetOutputShape(mNetHandle, outputTensorName);
  }

  public void release() {   
    nativeRelease(mNetHandle);
    // Zeroing the handle makes setInput refuse and lets the next build() skip its release call.
    mNetHandle = 0;
  }

  /**
   * Copies the stream in chunks of up to 1024 bytes until read returns -1; for example, 2500 bytes
   * could arrive as 1024, 1024 and 452.
   */
  private byte[] toByteArray(InputStream in) throws IOException {
      Log.d(TAG,"in :"+in);
      if (in == null) {
        return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(); 
      byte[] buffer = new byte[1024];
      int n = 0;
      try{
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
      }catch(IOException ioe) {
        // The exception is logged and passed on, so a truncated model is never kept.
        Log.e(TAG," toByteArray error");
        throw ioe;
      }finally {
        // Closing a ByteArrayOutputStream has no effect on its data, so toByteArray still works
        // after the finally block.
        out.close();
      }
      return out.toByteArray();
    }
}
