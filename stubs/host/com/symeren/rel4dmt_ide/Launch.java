package com.symeren.rel4dmt_ide;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program on the host (Robolectric stands in for the phone) and plays the steps given
 * in -Dsteps, separated by ';':
 *   wait MS | tap X Y | press X Y | swipe X1 Y1 X2 Y2 | back | shot FILE.png
 *   ui (lists the hit areas drawn, "Ctrl:CtrlId" and where) | tapui Ctrl:CtrlId
 *   pick N | text WORDS | yes | no            (the latest dialog)
 *   pair rom|2em|a2p N                        (a stand-in sensor, shown in the device picker)
 *   a3 CMD [ARG]                              (MyExecutor.A3_Command, as the Unity scene calls it)
 *   put HOSTFILE PATH                         (a host file copied to PATH under external storage)
 *   restart                                   (the app finished and started again on this phone)
 * It prints toasts, dialogs, sounds, vibrations, activities the app starts and, at the end, the
 * files the app wrote under external storage.
 * Screenshots need Robolectric's native graphics, which runs on x86_64 only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	@Test
	public void run() throws Exception
	{
		Phone phone = new Phone();
		for (String Step : System.getProperty("steps", "").split(";")) {
			String[] a = Step.trim().split("\\s+", 2);
			String[] n = a.length > 1 ? a[1].split("\\s+") : new String[0];
			System.out.println("> " + Step.trim());
			switch (a[0]) {
				case "": break;
				case "wait": phone.Pump(Long.parseLong(n[0])); break;
				case "tap": phone.Tap(Float.parseFloat(n[0]), Float.parseFloat(n[1])); break;
				case "press": phone.LongPress(Float.parseFloat(n[0]), Float.parseFloat(n[1])); break;
				case "swipe": phone.Swipe(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3])); break;
				case "back": phone.Back(); break;
				case "ui": phone.UiAreas().forEach((k, v) -> System.out.println("  " + k + " " + v.toShortString())); break;
				case "tapui": phone.TapUi(n[0]); break;
				case "shot": phone.Shot(new File(n[0])); break;
				case "pick": phone.Pick(Integer.parseInt(n[0])); break;
				case "text": phone.Type(a.length > 1 ? a[1] : ""); break;
				case "yes": phone.Answer(true); break;
				case "no": phone.Answer(false); break;
				case "pair": phone.Pair(n[0], Integer.parseInt(n[1])); break;
				case "a3": phone.A3(n[0], n.length > 1 ? a[1].substring(n[0].length()).trim() : ""); break;
				case "put": phone.Put(new File(n[0]), n[1]); break;
				case "restart": phone.Restart(); break;
				default: throw new IllegalArgumentException("unknown step: " + Step);
			}
		}
		phone.Pump(500);
		phone.ListFiles();
		phone.Close();
	}
}
