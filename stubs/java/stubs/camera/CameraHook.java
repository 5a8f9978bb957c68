/*
 * Joins the camera stand-in (Camera) to MicroEmulator 2.0.4, from the Java agent stubs.HostFix that
 * the start command and the tests already load. MicroEmulator's Manager.createPlayer(String) is a
 * bare "return null" and looks nothing up, so that null becomes Camera.createPlayer(locator) (a
 * camera for capture:// locators, null as before for the rest); and after the display painted the
 * current screen it lets the camera paint its viewfinder over its canvas, as a phone overlays direct
 * video. Nothing else of MicroEmulator changes.
 */
package stubs.camera;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class CameraHook implements ClassFileTransformer {
	private static final String MANAGER = "javax/microedition/media/Manager";
	private static final String DISPLAY = "javax/microedition/lcdui/Display$DisplayAccessor";
	private static final String CAMERA = "stubs/camera/Camera";

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (!MANAGER.equals(name) && !DISPLAY.equals(name)) {
			return null;
		}
		return stubs.HostFix.rewrite(bytes, writer -> new ClassAdapter(writer) {
			public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);
				if (name.equals(MANAGER) && method.equals("createPlayer") && desc.equals("(Ljava/lang/String;)Ljavax/microedition/media/Player;")) {
					return new MethodAdapter(mv) {
						public void visitInsn(int opcode) {
							// createPlayer is static, so local 0 is the locator; each null it
							// would push becomes Camera.createPlayer(locator).
							if (opcode != Opcodes.ACONST_NULL) {
								super.visitInsn(opcode);
								return;
							}
							super.visitVarInsn(Opcodes.ALOAD, 0);
							super.visitMethodInsn(Opcodes.INVOKESTATIC, CAMERA, "createPlayer", desc);
						}
					};
				}
				if (name.equals(DISPLAY) && method.equals("paint") && desc.equals("(Ljavax/microedition/lcdui/Graphics;)V")) {
					return new MethodAdapter(mv) {
						public void visitInsn(int opcode) {
							// Before every RETURN of paint, so the viewfinder is drawn over the
							// screen just painted.
							if (opcode == Opcodes.RETURN) {
								super.visitVarInsn(Opcodes.ALOAD, 0);
								super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, DISPLAY, "getCurrent", "()Ljavax/microedition/lcdui/Displayable;");
								super.visitVarInsn(Opcodes.ALOAD, 1);
								super.visitMethodInsn(Opcodes.INVOKESTATIC, CAMERA, "paintVideo",
										"(Ljavax/microedition/lcdui/Displayable;Ljavax/microedition/lcdui/Graphics;)V");
							}
							super.visitInsn(opcode);
						}
					};
				}
				return mv;
			}
		});
	}
}
