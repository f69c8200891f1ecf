/**
 * Form 전송 시 고정된 값을 보내는 필드
 */
public final class ConstantField implements FormField {

	private final String name;
	private final String value;
	
	
	public ConstantField(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	
	public final String getName() {
		return name;
	}
	
	
	public final String getValue() {
		return value;
	}
}
