package hdi.codeedit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@AllArgsConstructor
@ToString
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)// 自动检测所有字段（包括 public/private，有无 getter/setter）
@JsonInclude(JsonInclude.Include.NON_NULL)// 该类序列化时不输出null字段。
public class MueLimit {
    private EditsClaimType claimType;
    /**
     * As a primitive, maxUnits is always serialized despite NON_NULL, and reads as 0 when absent
     * from JSON.
     */
    private int maxUnits;
    private String rationale;
}
