// Stand-in for the agent's weaver: merges each @Weaving class into the class of the same name.
package valvadex.agent.api.weaving;

import static org.objectweb.asm.Opcodes.*;

import java.io.InputStream;
import java.lang.instrument.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.*;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

public class Weaver implements ClassFileTransformer {
	public static void premain(String args, Instrumentation inst) {
		inst.addTransformer(new Weaver());
	}

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (loader == null)
			return null;
		try {
			List<URL> copies = Collections.list(loader.getResources(name + ".class"));
			if (copies.size() < 2)
				return null;
			byte[] weave = null, target = null;
			for (URL url : copies) {
				try (InputStream in = url.openStream()) {
					byte[] copy = in.readAllBytes();
					// the raw bytes are searched, so that the classes that the weaver loads pass untouched
					if (new String(copy, StandardCharsets.ISO_8859_1).contains("Lvalvadex/agent/api/weaving/Weaving;"))
						weave = copy;
					else
						target = copy;
				}
			}
			if (weave == null || target == null)
				return null;
			ClassNode out = read(target);
			merge(out, read(weave));
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			out.accept(writer);
			return writer.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	static ClassNode read(byte[] bytes) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
		return node;
	}

	static void merge(ClassNode target, ClassNode weave) {
		// the drivers' class files predate nestmates, so a weaving class reaches its nest's private constructors only so
		for (MethodNode t : target.methods)
			if (t.name.equals("<init>"))
				t.access &= ~ACC_PRIVATE;
		for (FieldNode f : weave.fields)
			if (target.fields.stream().noneMatch(t -> t.name.equals(f.name)))
				target.fields.add(f);
		for (MethodNode m : weave.methods) {
			if ((m.access & ACC_ABSTRACT) != 0)
				continue;
			MethodNode origin = target.methods.stream().filter(t -> t.name.equals(m.name) && t.desc.equals(m.desc))
					.findFirst().orElse(null);
			if (m.name.startsWith("<")) {
				if (origin != null)
					append(target, weave.superName, origin, m);
				continue;
			}
			if (origin != null) {
				origin.name = "$origin$" + m.name;
				origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
			}
			boolean isStatic = (m.access & ACC_STATIC) != 0;
			for (AbstractInsnNode insn : m.instructions.toArray()) {
				if (!(insn instanceof MethodInsnNode call) || !call.owner.equals("valvadex/agent/api/weaving/OriginMethod"))
					continue;
				InsnList invoke = new InsnList();
				int slot = 0;
				if (!isStatic)
					invoke.add(new VarInsnNode(ALOAD, slot++));
				for (Type arg : Type.getArgumentTypes(m.desc)) {
					invoke.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
					slot += arg.getSize();
				}
				invoke.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, target.name, origin.name, origin.desc));
				if (Type.getReturnType(m.desc) == Type.VOID_TYPE)
					invoke.add(new InsnNode(ACONST_NULL));
				m.instructions.insert(insn, invoke);
				m.instructions.remove(insn);
			}
			target.methods.add(m);
		}
	}

	// Runs a weaving constructor after its super(), or static initializer, at the original's end.
	static void append(ClassNode target, String superName, MethodNode origin, MethodNode m) {
		InsnList code = m.instructions;
		List<Object> locals = new ArrayList<>();
		if (m.name.equals("<init>")) {
			AbstractInsnNode insn;
			do {
				insn = code.getFirst();
				code.remove(insn);
			} while (!(insn instanceof MethodInsnNode call && call.name.equals("<init>") && call.owner.equals(superName)));
			locals.add(target.name);
		}
		for (Type arg : Type.getArgumentTypes(m.desc))
			locals.add(arg.getSort() > Type.DOUBLE ? arg.getInternalName()
					: new Integer[] { TOP, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, FLOAT, LONG, DOUBLE }[arg.getSort()]);
		LabelNode end = new LabelNode();
		for (AbstractInsnNode insn : origin.instructions.toArray())
			if (insn.getOpcode() == RETURN)
				origin.instructions.set(insn, new JumpInsnNode(GOTO, end));
		origin.instructions.add(end);
		origin.instructions.add(new FrameNode(F_NEW, locals.size(), locals.toArray(), 0, new Object[0]));
		origin.instructions.add(code);
		origin.tryCatchBlocks.addAll(m.tryCatchBlocks);
	}
}
