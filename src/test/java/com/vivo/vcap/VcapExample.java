/*
 * Runs one net end to end under Robolectric: it builds from the path in the model property, sets a
 * four-value float input, forwards once, reads the output by the same name and then releases.
 */
package com.vivo.vcap;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a net as an app would: mvn -B test -Dtest=VcapExample -Dmodel=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class VcapExample {
  @Test
  public void run() {
    VcapInstance vcap = new VcapInstance().setModelFile(System.getProperty("model"));
    if (!vcap.build()) {
      throw new IllegalStateException("cannot build a net from " + System.getProperty("model"));
    }
    System.out.println("version: " + vcap.getVcapVersion());
    vcap.setInput("input", new float[] {0.25f, 0.5f, 0.75f, 1f}, 1, 1, 2, 2, 4);
    vcap.forward();
    int[] shape = vcap.getOutputShape("input");
    // The buffer is sized as the product of the four shape values, e.g. 1*1*2*2 = 4 when the
    // output keeps the input shape.
    float[] output = new float[shape[0] * shape[1] * shape[2] * shape[3]];
    vcap.getOutput("input", output);
    System.out.println("output " + Arrays.toString(shape) + ": " + Arrays.toString(output));
    vcap.release();
  }
}
