/*
 * Not part of the program: a fix to the host, MicroEmulator 2.0.4, loaded as a Java agent by the
 * start command and the tests. MicroEmulator's Gauge leaves its own preferred width and height at 0
 * where Alert.setIndicator expects -1 (not set), so no Gauge can ever be an Alert's indicator there,
 * as MIDP allows. The agent makes every new Gauge start with -1, as its Item part does.
 * Its StringItem is never focusable, so a button (a StringItem with a default command) can't be
 * reached and pressed; MIDP makes an item with commands focusable: the agent gives StringItem that.
 * It also joins the camera stand-in to the host (stubs.camera.CameraHook).
 * A POPUP ChoiceGroup's list, once a choice is made, reports the change for the form's focused item,
 * which the form has just reset to its first item on hiding; the agent makes it report the
 * ChoiceGroup itself, as MIDP's itemStateChanged means.
 * An Alert shown with setCurrent(Displayable) while another Alert is current gets that Alert as the
 * screen to return to, and MicroEmulator keeps one return screen for all alerts, so dismissing
 * either shows the other again, forever; MIDP never returns to an Alert: the agent makes the new
 * Alert return where the current one would have.
 * Its setCurrent(Alert, Displayable) shows the alert at once, while setCurrent(Displayable) waits its
 * turn on the event queue, so a screen asked for earlier covered an alert asked for later (a page's
 * "Loading" alert over its load error); MIDP keeps their order: the agent queues the alert too.
 */
package stubs;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.function.Function;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class HostFix implements ClassFileTransformer {
	private static final String GAUGE = "javax/microedition/lcdui/Gauge";
	private static final String STRING_ITEM = "javax/microedition/lcdui/StringItem";
	private static final String POPUP = "javax/microedition/lcdui/ChoiceGroup$ImplicitListener";
	private static final String SHOW = "javax/microedition/lcdui/Display$1";
	private static final String ALERT = "javax/microedition/lcdui/Alert";
	private static final String DISPLAY = "javax/microedition/lcdui/Display";
	private static final String SET_ALERT = "(L" + ALERT + ";Ljavax/microedition/lcdui/Displayable;)V";

	public static void premain(String args, Instrumentation inst) {
		inst.addTransformer(new HostFix());
		inst.addTransformer(new stubs.camera.CameraHook());
	}

	/** The class as the adapter made over its writer rewrites it (maximum stack and locals computed again) */
	public static byte[] rewrite(byte[] bytes, Function<ClassWriter, ClassAdapter> adapter) {
		ClassReader reader = new ClassReader(bytes);
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		reader.accept(adapter.apply(writer), 0);
		return writer.toByteArray();
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (STRING_ITEM.equals(name)) {
			return focusable(bytes);
		}
		if (POPUP.equals(name)) {
			return popup(bytes);
		}
		if (SHOW.equals(name)) {
			return alertReturn(bytes);
		}
		if (DISPLAY.equals(name)) {
			return alertInTurn(bytes);
		}
		if (!GAUGE.equals(name)) {
			return null;
		}
		return rewrite(bytes, writer -> new ClassAdapter(writer) {
			public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);
				if (!method.equals("<init>")) {
					return mv;
				}
				return new MethodAdapter(mv) {
					public void visitInsn(int opcode) {
						// Before every RETURN of each constructor, so the -1 overwrites whatever
						// the constructor left in both fields.
						if (opcode == Opcodes.RETURN) {
							unset("prefWidth");
							unset("prefHeight");
						}
						super.visitInsn(opcode);
					}

					private void unset(String field) {
						super.visitVarInsn(Opcodes.ALOAD, 0);
						super.visitInsn(Opcodes.ICONST_M1);
						super.visitFieldInsn(Opcodes.PUTFIELD, GAUGE, field, "I");
					}
				};
			}
		});
	}

	/** Adds StringItem.isFocusable(): defaultCommand != null */
	private static byte[] focusable(byte[] bytes) {
		return rewrite(bytes, writer -> new ClassAdapter(writer) {
			public void visitEnd() {
				MethodVisitor mv = super.visitMethod(0, "isFocusable", "()Z", null, null);
				mv.visitCode();
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitFieldInsn(Opcodes.GETFIELD, STRING_ITEM, "defaultCommand", "Ljavax/microedition/lcdui/Command;");
				org.objectweb.asm.Label none = new org.objectweb.asm.Label();
				mv.visitJumpInsn(Opcodes.IFNULL, none);
				mv.visitInsn(Opcodes.ICONST_1);
				mv.visitInsn(Opcodes.IRETURN);
				mv.visitLabel(none);
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitInsn(Opcodes.IRETURN);
				mv.visitMaxs(0, 0);
				mv.visitEnd();
				super.visitEnd();
			}
		});
	}

	/** ImplicitListener.commandAction: owner.fireItemStateListener() becomes owner.fireItemStateListener(choiceGroup) */
	private static byte[] popup(byte[] bytes) {
		return rewrite(bytes, writer -> new ClassAdapter(writer) {
			public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
				return new MethodAdapter(super.visitMethod(access, method, desc, signature, exceptions)) {
					public void visitMethodInsn(int opcode, String owner, String called, String calledDesc) {
						if (called.equals("fireItemStateListener") && calledDesc.equals("()V")) {
							// The owner is already on the stack; pushing the outer ChoiceGroup
							// makes it the argument of the one-argument overload.
							super.visitVarInsn(Opcodes.ALOAD, 0);
							super.visitFieldInsn(Opcodes.GETFIELD, POPUP, "this$0", "Ljavax/microedition/lcdui/ChoiceGroup;");
							calledDesc = "(Ljavax/microedition/lcdui/Item;)V";
						}
						super.visitMethodInsn(opcode, owner, called, calledDesc);
					}
				};
			}
		});
	}

	/** Display$1.run, setCurrent(alert, current): a current Alert becomes the screen it returns to, Alert.nextDisplayable */
	private static byte[] alertReturn(byte[] bytes) {
		return rewrite(bytes, writer -> new ClassAdapter(writer) {
			public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
				return new MethodAdapter(super.visitMethod(access, method, desc, signature, exceptions)) {
					public void visitMethodInsn(int opcode, String owner, String called, String calledDesc) {
						if (called.equals("setCurrent") && calledDesc.equals(SET_ALERT)) {
							// The call goes to the renamed original, so an alert already taken off
							// the queue is not queued again.
							called = "showAlert";
							org.objectweb.asm.Label keep = new org.objectweb.asm.Label();
							// The stack holds display, alert and next; a next that is an Alert is
							// swapped for Alert.nextDisplayable, and any other next stays.
							super.visitInsn(Opcodes.DUP);
							super.visitTypeInsn(Opcodes.INSTANCEOF, ALERT);
							super.visitJumpInsn(Opcodes.IFEQ, keep);
							super.visitInsn(Opcodes.POP);
							super.visitFieldInsn(Opcodes.GETSTATIC, ALERT, "nextDisplayable", "Ljavax/microedition/lcdui/Displayable;");
							super.visitLabel(keep);
						}
						super.visitMethodInsn(opcode, owner, called, calledDesc);
					}
				};
			}
		});
	}

	/** Display.setCurrent(alert, next) becomes showAlert, which Display$1.run calls; a new setCurrent(alert, next) queues it */
	private static byte[] alertInTurn(byte[] bytes) {
		return rewrite(bytes, writer -> new ClassAdapter(writer) {
			public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
				boolean alert = method.equals("setCurrent") && desc.equals(SET_ALERT);
				return super.visitMethod(access, alert ? "showAlert" : method, desc, signature, exceptions);
			}

			public void visitEnd() {
				MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, "setCurrent", SET_ALERT, null, null);
				mv.visitCode();
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitVarInsn(Opcodes.ALOAD, 2);
				// The descriptor gets the display as an extra first argument: (Display, Alert,
				// Displayable) with a void return.
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "stubs/HostFix$AlertInTurn", "show", "(L" + DISPLAY + ";" + SET_ALERT.substring(1));
				mv.visitInsn(Opcodes.RETURN);
				mv.visitMaxs(0, 0);
				mv.visitEnd();
				super.visitEnd();
			}
		});
	}

	/** Loaded with Display, after the agent has started */
	public static class AlertInTurn {
		/** The alert shown on the event queue, after the screens asked for before it */
		public static void show(Display display, Alert alert, Displayable next) {
			display.callSerially(() -> {
				try {
					Display.class.getMethod("showAlert", Alert.class, Displayable.class).invoke(display, alert, next);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
		}
	}
}
