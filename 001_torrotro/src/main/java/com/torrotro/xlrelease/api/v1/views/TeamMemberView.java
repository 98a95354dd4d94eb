/*
 * Public API view of a team member that is either a principal or a role, carrying a name, a type
 * and an optional full name. The no-argument constructor and setters build it field by field,
 * while the three-argument constructor fills the full name through the resolver.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.service.UserInfoResolver;

@PublicApiRef
@ShowOnlyPublicApiMembers
public class TeamMemberView {
    private String name;
    private String fullName;
    private MemberType type;

    @PublicApiRef
    public enum MemberType {
        PRINCIPAL, ROLE;
    }

    @PublicApiMember
    public TeamMemberView() {
    }

    /**
     * The full name is looked up only for PRINCIPAL. A ROLE or null type leaves it null and never
     * touches the resolver, so the resolver may be null in that case.
     */
    public TeamMemberView(String name, MemberType type, UserInfoResolver userInfoResolver) {
        this.name = name;
        this.type = type;
        if (this.type == MemberType.PRINCIPAL) {
            this.fullName = userInfoResolver.getFullNameOf(name);
        }
    }

    @PublicApiMember
    public String getName() {
        return name;
    }

    @PublicApiMember
    public String getFullName() {
        return fullName;
    }

    @PublicApiMember
    public MemberType getType() {
        return type;
    }

    @PublicApiMember
    public void setName(String name) {
        this.name = name;
    }

    @PublicApiMember
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @PublicApiMember
    public void setType(MemberType type) {
        this.type = type;
    }
}
