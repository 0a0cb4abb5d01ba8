/*
 * Builds two equivalent tiny models in memory, a TFLite flatbuffer assembled with
 * FlatBufferBuilder and an ONNX protobuf encoded by hand. Both compute sum as input plus BIAS per
 * channel and flat as that sum reshaped to [1, 12], listing sum before flat as graph outputs, so
 * predict returns them in that order.
 */
package com.quavanex.yolo;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes the two tiny models the tests run. Each adds a per-channel bias of 1, 2, 3 to a 2x2 RGB
 * input ("sum") and reshapes that sum to [1, 12] ("flat").
 */
final class TestModels {
    static final float[] BIAS = {1, 2, 3};

    private TestModels() {
    }

    /** A TFLite flatbuffer with input [1, 2, 2, 3] (channels last): ADD, then RESHAPE. */
    static byte[] tflite() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // Fields are written even when they equal the default passed with them, such as tensor
        // type 0 or buffer index 0.
        b.forceDefaults(true);
        // Buffer indexes follow vector order: 0 empty, 1 the three little-endian float biases, 2
        // the INT32 target shape [1, 12].
        int buffers = offsets(b, buffer(b, new byte[0]), buffer(b, littleEndian(BIAS)),
                buffer(b, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(12).array()));
        // Tensor type 0 is FLOAT32 and 2 is INT32. Buffer 0 is the empty one.
        int tensors = offsets(b, tensor(b, "input", 0, 0, 1, 2, 2, 3), tensor(b, "bias", 0, 1, 3),
                tensor(b, "sum", 0, 0, 1, 2, 2, 3), tensor(b, "new_shape", 2, 2, 2), tensor(b, "flat", 0, 0, 1, 12));
        // Builtin operator 0 is ADD and 22 is RESHAPE.
        int operators = offsets(b, operator(b, 0, new int[] {0, 1}, 2), operator(b, 1, new int[] {2, 3}, 4));
        // Operators name their code by position here, so opcode index 0 is ADD and 1 is RESHAPE.
        int codes = offsets(b, operatorCode(b, 0), operatorCode(b, 22));
        int inputs = ints(b, 0);
        // Graph outputs are tensor 2 then tensor 4, sum then flat, which becomes output 0 and
        // output 1 of the interpreter.
        int outputs = ints(b, 2, 4);
        b.startTable(4);
        b.addOffset(0, tensors, 0);
        b.addOffset(1, inputs, 0);
        b.addOffset(2, outputs, 0);
        b.addOffset(3, operators, 0);
        int subgraphs = offsets(b, b.endTable());
        // Model slots: 0 schema version 3, 1 operator codes, 2 subgraphs, 4 buffers; slot 3, the
        // description, is left empty.
        b.startTable(5);
        b.addInt(0, 3, 0);
        b.addOffset(1, codes, 0);
        b.addOffset(2, subgraphs, 0);
        b.addOffset(4, buffers, 0);
        b.finish(b.endTable(), "TFL3");
        return b.sizedByteArray();
    }

    private static int ints(FlatBufferBuilder b, int... values) {
        b.startVector(4, values.length, 4);
        // The builder writes from the back, so values go in last to first and the vector reads in
        // the given order.
        for (int i = values.length - 1; i >= 0; i--) {
            b.addInt(values[i]);
        }
        return b.endVector();
    }

    private static int offsets(FlatBufferBuilder b, int... offsets) {
        b.startVector(4, offsets.length, 4);
        for (int i = offsets.length - 1; i >= 0; i--) {
            b.addOffset(offsets[i]);
        }
        return b.endVector();
    }

    private static int buffer(FlatBufferBuilder b, byte[] bytes) {
        int data = b.createByteVector(bytes);
        b.startTable(1);
        b.addOffset(0, data, 0);
        return b.endTable();
    }

    private static int tensor(FlatBufferBuilder b, String name, int type, int buffer, int... shape) {
        int shapeVector = ints(b, shape);
        int nameString = b.createString(name);
        b.startTable(4);
        b.addOffset(0, shapeVector, 0);
        b.addByte(1, (byte) type, 0);
        b.addInt(2, buffer, 0);
        b.addOffset(3, nameString, 0);
        return b.endTable();
    }

    private static int operator(FlatBufferBuilder b, int opcodeIndex, int[] inputs, int output) {
        int inputVector = ints(b, inputs);
        int outputVector = ints(b, output);
        b.startTable(3);
        b.addInt(0, opcodeIndex, 0);
        b.addOffset(1, inputVector, 0);
        b.addOffset(2, outputVector, 0);
        return b.endTable();
    }

    private static int operatorCode(FlatBufferBuilder b, int builtinCode) {
        b.startTable(4);
        b.addByte(0, (byte) builtinCode, 0);
        b.addInt(2, 1, 1);
        // The code is stored in both the deprecated byte slot and the int slot, with version 1.
        b.addInt(3, builtinCode, 0);
        return b.endTable();
    }

    /** An ONNX model (IR 7, opset 13) with input "images" [1, 3, 2, 2] (planar): Add, then Reshape. */
    static byte[] onnx() {
        // TensorProto data type 1 is FLOAT and 7 is INT64.
        byte[] bias = message(1, 3L, 1, 1L, 1, 1L, 2, 1L, 8, "bias", 9, littleEndian(BIAS));
        // Bias has dims [3, 1, 1] and type FLOAT, so it broadcasts over the [1, 3, 2, 2] input one
        // value per channel; new_shape is INT64 [2] holding 1 and 12.
        byte[] newShape = message(1, 2L, 2, 7L, 8, "new_shape", 9,
                ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(1).putLong(12).array());
        // Graph fields: 1 nodes, Add then Reshape; 2 name; 5 initializers; 11 input; 12 outputs.
        // Initializers stay off the input list, so images is the only input.
        byte[] graph = message(1, message(1, "images", 1, "bias", 2, "sum", 4, "Add"),
                1, message(1, "sum", 1, "new_shape", 2, "flat", 4, "Reshape"), 2, "test",
                5, bias, 5, newShape, 11, valueInfo("images", 1, 3, 2, 2), 12, valueInfo("sum", 1, 3, 2, 2),
                12, valueInfo("flat", 1, 12));
        // Model fields: 1 IR version 7, 7 the graph, 8 an opset import of version 13 in the
        // default domain.
        return message(1, 7L, 7, graph, 8, message(2, 13L));
    }

    private static byte[] valueInfo(String name, long... dims) {
        Object[] shape = new Object[dims.length * 2];
        for (int i = 0; i < dims.length; i++) {
            shape[2 * i] = 1;
            shape[2 * i + 1] = message(1, dims[i]);
        }
        return message(1, name, 2, message(1, message(1, 1L, 2, message(shape))));
    }

    // Protobuf fields as number/value pairs: a Long is a varint, a String or byte[] is length-delimited.
    private static byte[] message(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            int number = (Integer) fields[i];
            if (fields[i + 1] instanceof Long) {
                // The key is the field number shifted left 3 with wire type 0 for varints, or 2
                // for length-delimited data, e.g. field 9 bytes start with 74.
                varint(out, number << 3);
                varint(out, (Long) fields[i + 1]);
            } else {
                byte[] bytes = fields[i + 1] instanceof String
                        ? ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) fields[i + 1];
                varint(out, number << 3 | 2);
                varint(out, bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        // Seven bits per byte, lowest first, high bit meaning more follows: 300 is written 0xAC
        // 0x02.
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static byte[] littleEndian(float[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }
}
