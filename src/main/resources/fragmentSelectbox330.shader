#version 330
uniform vec3 inputColor;
out vec4 fragColor;

void main() {
    fragColor = vec4(inputColor, 1.0);
}
