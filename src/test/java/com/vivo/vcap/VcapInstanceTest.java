/*
 * Exercises VcapInstance across its lifecycle. A model given as a path, a stream or a mapped
 * buffer must build, after which setInput, forward, getOutput and getOutputShape work by tensor
 * name until release. In these runs the output under a name equals the input set under it, so the
 * tests check values by echo. The failing cases cover null settings, missing files, calls before
 * build or after release, and a stream that throws while it is read.
 */
package com.vivo.vcap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VcapInstanceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a three-byte model file in the per-test temporary folder; newFile throws if the name
   * already exists, so each test calls this at most once.
   */
  private String model() throws IOException {
    File file = tmp.newFile("net.model");
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    return file.getPath();
  }

  private static VcapInstance built(VcapInstance vcap) {
    assertTrue(vcap.build());
    return vcap;
  }

  @Test
  public void pathBuildRunsInputThroughForwardToOutputUntilRelease() throws IOException {
    VcapInstance vcap = built(new VcapInstance().setModelFile(model()).setDspLibPath("/dsp"));
    float[] input = {1.5f, -2f, 3f, 4f};
    assertTrue(vcap.setInput("in", input, 1, 1, 2, 2, 4));
    assertTrue(vcap.forward());
    float[] output = new float[4];
    assertTrue(vcap.getOutput("in", output));
    assertArrayEquals(input, output, 0f);
    vcap.release();
    // After release the instance refuses input, even with the same arguments that succeeded above.
    assertFalse(vcap.setInput("in", input, 1, 1, 2, 2, 4));
  }

  @Test
  public void streamLongerThanOneBufferBuilds() throws IOException {
    built(new VcapInstance().setModelFile(new ByteArrayInputStream(new byte[2500])));
  }

  @Test
  public void mappedBufferBuilds() throws IOException {
    try (FileChannel channel = FileChannel.open(new File(model()).toPath())) {
      built(new VcapInstance().setModelFile(channel.map(FileChannel.MapMode.READ_ONLY, 0, 3)));
    }
  }

  @Test
  public void byteInputIsReadUnsigned() throws IOException {
    VcapInstance vcap = built(new VcapInstance().setModelFile(model()));
    // As a signed byte 255 is -1, so the expected 255f shows that bytes are widened unsigned; the
    // trailing argument is 1 here where the float cases pass 4.
    assertTrue(vcap.setInput("img", new byte[] {0, 7, (byte) 255}, 1, 3, 1, 1, 1));
    assertTrue(vcap.forward());
    float[] output = new float[3];
    assertTrue(vcap.getOutput("img", output));
    assertArrayEquals(new float[] {0f, 7f, 255f}, output, 0f);
  }

  @Test
  public void versionNamesTheEngine() throws IOException {
    assertTrue(built(new VcapInstance().setModelFile(model())).getVcapVersion().contains("vcap"));
  }

  @Test
  public void outputShapeIsInputShapeOnlyAfterForward() throws IOException {
    VcapInstance vcap = built(new VcapInstance().setModelFile(model()));
    assertTrue(vcap.setInput("in", new float[6], 1, 3, 2, 1, 4));
    // Before forward there is no output shape under the input name, so null comes back.
    assertNull(vcap.getOutputShape("in"));
    assertTrue(vcap.forward());
    assertArrayEquals(new int[] {1, 3, 2, 1}, vcap.getOutputShape("in"));
  }

  @Test
  public void nullSettingOrMissingFileFailsBuild() throws IOException {
    assertFalse(new VcapInstance().setModelFile(model()).setRuntime(null).build());
    assertFalse(new VcapInstance().setModelFile((String) null).build());
    assertFalse(new VcapInstance().setModelFile(tmp.getRoot() + "/missing").build());
  }

  @Test
  public void pathWinsOverStream() throws IOException {
    VcapInstance vcap = new VcapInstance().setModelFile(new ByteArrayInputStream(new byte[8]));
    // The stream is already set, yet the later missing path is the one used, and the build fails.
    assertFalse(vcap.setModelFile(tmp.getRoot() + "/missing").build());
  }

  @Test
  public void setInputBeforeBuildFails() {
    assertFalse(new VcapInstance().setInput("in", new float[1], 1, 1, 1, 1, 4));
  }

  @Test
  public void streamThatFailsPartWayThrows() {
    InputStream failing = new InputStream() {
      private int left = 5;

      @Override
      public int read() throws IOException {
        // Yields five bytes and then throws, so the failure lands mid-stream; setModelFile reads
        // the stream itself and passes the IOException on.
        if (left-- <= 0) {
          throw new IOException("broken");
        }
        return 1;
      }
    };
    assertThrows(IOException.class, () -> new VcapInstance().setModelFile(failing));
  }
}
